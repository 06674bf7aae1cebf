/*
 * Shows the popup's media as full-screen pages over the popup background color, opening on the
 * given item index.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * Full screen pager for the media of a popup.
 * 
 * 
 */
public class ArcGISMediaFullScreenView extends ViewPager {
	public ArcGISMediaFullScreenView(Context context,
			ArcGISMediaAdapter mediaAdapter, int position) {
		super(context);

		
		setBackgroundColor(mediaAdapter.popup.getLayout()
				.getStyle().getPopupBackgroundColor());

		this.setAdapter(new ArcGISMediaFullScreenPageAdapter(context,
				mediaAdapter));

		// This must follow setAdapter, because the pager has no items to select before an adapter
		// is set.
		this.setCurrentItem(position);

	}

}

/*
 * Supplies the full-screen media pager with one MediaPageView per media item. The page count comes
 * from the wrapped ArcGISMediaAdapter, and each page is built from that adapter's popup, view
 * cache and formatter. A page is added to the pager container when it is created and removed when
 * it is destroyed. The page object the pager tracks is the view itself.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.popup.PopupMediaInfo;

/**
 * Pager Adapter used to create ViewGroup based on
 * {@link ArcGISMediaAdapter.MediaView} created by the
 * {@link ArcGISMediaAdapter}
 */
public class ArcGISMediaFullScreenPageAdapter extends PagerAdapter {
	ArcGISMediaAdapter mediaAdapter;
	Context context;

	public ArcGISMediaFullScreenPageAdapter(Context context,
			ArcGISMediaAdapter mediaAdapter) {
		super();
		this.mediaAdapter = mediaAdapter;
		this.context = context;
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		collection.removeView((View) view);
	}

	@Override
	public int getCount() {
		return mediaAdapter.getCount();
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {

		// This also covers a null popupInfo, since instanceof is false for null; in that case no
		// page is created.
		if (!(mediaAdapter.popup.popupInfo instanceof ArcGISPopupInfo)) {
			return null;
		}

		PopupMediaInfo[] mediaList = mediaAdapter.popup.popupInfo == null ? null
				: ((ArcGISPopupInfo) mediaAdapter.popup.popupInfo)
						.getMediaInfos();
		MediaPageView pageView = null;
		if (mediaList != null && mediaList.length > 0) {
			pageView = new MediaPageView(this, context, position);

			collection.addView(pageView);
		}

		return pageView;
	}

	@Override
	public boolean isViewFromObject(View view, Object valueObj) {
		// The page object and its view are the same instance, so an identity comparison is enough.
		return ((MediaPageView) valueObj) == view;
	}

}

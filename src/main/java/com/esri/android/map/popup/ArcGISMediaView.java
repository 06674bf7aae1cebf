package com.esri.android.map.popup;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;

/**
 * View for Media in layout defined by the {@link ArcGISPopupStyle}. This class
 * uses {@link ArcGISAbstractMediaView} for showing thumbnails and
 * {@link ArcGISMediaAdapter} for loading different types of media.
 * 
 * 
 */

public class ArcGISMediaView extends ArcGISAbstractMediaView implements
		PopupEditable, PopupRefreshable {

	/** Media Adapter for show various kind of PopupMediaInfo view */
	protected ArcGISMediaAdapter mMediaAdapter;

	/**
	 * Constructor for the View
	 * 
	 * @param context
	 *            Android context
	 * @param popup
	 *            popup associated with the view
	 */

	public ArcGISMediaView(Context context, final Popup popup) {
		super(context, popup, "Media");

		mMediaAdapter = new ArcGISMediaAdapter(context, popup);
		mGrid.setAdapter(mMediaAdapter);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override			
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Each tap opens a new full-screen dialog positioned on the tapped item. It shares
				// mMediaAdapter and its cached media views with the grid.
				ArcGISMediaFullScreenView fullScreenView = new ArcGISMediaFullScreenView(
						getContext(), mMediaAdapter, position);
				Dialog mediaFullScreen = new Dialog(getContext(),
						android.R.style.Animation_Dialog);
				mediaFullScreen.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mediaFullScreen.setContentView(fullScreenView,
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT));

				mediaFullScreen.show();

			}
		});
		// With no adapter or no items, this hides the view.
		refresh();
	}

	/**
	 * @return {@link ArcGISMediaAdapter} for the {@link ArcGISMediaView}
	 * 
	 */
	public ArcGISMediaAdapter getMediaAdapter() {
		return mMediaAdapter;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Resize the cell
		if (mMediaAdapter != null) {
			// The adjusted column width is read after super.onMeasure runs, so the adapter's cells
			// use the width from this pass.
			mMediaAdapter.setColumnWidth(mAdjustedColumnWidth);
		}
	}

	@Override
	public void refresh() {
		if (mMediaAdapter != null && mMediaAdapter.getCount() > 0) {
			mGrid.postInvalidate();
		} else {
			setVisibility(View.GONE);
		}
	}

	@Override
	public void setEditMode(boolean flag) {
		// Edit mode hides the media section and leaving it shows it again. With no items, nothing
		// changes and the section stays hidden.
		if (mMediaAdapter != null && mMediaAdapter.getCount() > 0) {
			setVisibility(flag ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Sets {@link ArcGISMediaAdapter} for the view
	 * 
	 * @param mediaAdapter
	 *            the media Adapter to create different PopupMediaInfo objects
	 */
	public void setMediaAdapter(ArcGISMediaAdapter mediaAdapter) {
		mMediaAdapter = mediaAdapter;
		mGrid.setAdapter(mMediaAdapter);
		setVisibility(View.VISIBLE);
		refresh();
	}

	@Override
	public void setVisibility(int visibility) {
		// VISIBLE is ignored while there is no adapter or it has no items, so an empty media
		// section can never be shown. Other visibility values always apply.
		if (visibility == View.VISIBLE && (mMediaAdapter == null || mMediaAdapter.getCount() <= 0)) {
			return;
		}
		super.setVisibility(visibility);
	}

}

/*
 * Builds one full-screen media page with a title row at the top, the item's chart, image or error
 * text in the middle, and a caption at the bottom. Everything is styled from the popup's style and
 * reached through the owning page adapter's media adapter. The media comes from the adapter's view
 * cache; if it is not loaded yet, loading is started and a progress placeholder stays until a
 * load-status callback swaps in the real view. Tapping a long caption opens a scrollable expanded
 * copy, tapping a chart replaces the caption with details of the hit item, and tapping an image
 * with a link opens that link.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.a.a.c.d;
import org.a.a.c.i;

import com.esri.android.map.popup.ArcGISMediaAdapter.MediaView;
import com.esri.android.map.popup.ArcGISMediaAdapter.MediaView.LoadStatusListener;
import com.esri.core.map.popup.PopupImageMediaValue;

/**
 * 
 * This class creates the custom view to show Media view in full screen
 * 
 * 
 */
class MediaPageView extends RelativeLayout {

	TextView titleView;
	TextView captionView;
	ScrollView scrollView;

	final ArcGISMediaFullScreenPageAdapter pageAdapter;

	public MediaPageView(
			final ArcGISMediaFullScreenPageAdapter pgAdapter, Context context,
			final int position) {
		super(context);
		this.pageAdapter = pgAdapter;
		final ArcGISPopupStyle style=pageAdapter.mediaAdapter.popup.getLayout().getStyle();
		this.setBackgroundColor(style.getPopupBackgroundColor());
		this.setGravity(Gravity.CENTER_VERTICAL);
		titleView = new TextView(getContext());
		// Ids 1 and 2 let the media view's BELOW and ABOVE rules refer to the title and the
		// caption; the media view itself is given id 4.
		titleView.setId(1);
		captionView = new TextView(getContext());
		captionView.setId(2);

		scrollView = new ScrollView(getContext());

		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				style.getMediaFullScreenTitleFontSize());
		titleView.setTypeface(style.getMediaFullScreenTitleFontType(),
				style.getMediaFullScreenTitleFontStyle());
		titleView.setTextColor(style.getMediaFullScreenTitleColor());
		String title = pageAdapter.mediaAdapter.getItem(position).getTitle();
		// The title is formatted with the popup's feature type before it is displayed.
		title = pageAdapter.mediaAdapter.valueFormat.formatValue(
				pageAdapter.mediaAdapter.popup.mFeatureType, title, null);
		titleView.setText(title);
		titleView.setGravity(Gravity.CENTER);
		// The row is a fixed 80 dp high whatever the title length, so longer titles are limited to
		// two lines.
		titleView.setLines(2);

		LayoutParams titleLayoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT,
				PopupUtil.convertDpInPixels(pageAdapter.context, 80));
		// If a layout anchor is missing, alignWithParent makes RelativeLayout align to the parent
		// edge instead.
		titleLayoutParams.alignWithParent = true;

		addView(titleView, titleLayoutParams);

		// Create view for chart, image or error message

		final MediaView mediaView = (MediaView) pageAdapter.mediaAdapter.mMediaViewCache
				.get(position);
		// if the media has not been loaded yet, call startLoading on mediaView
		if (mediaView.getLoadStatus() == MediaView.STATUS.NOT_LOADED)
			mediaView.startLoading();

		LayoutParams mediaParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mediaParams.alignWithParent = false;
		mediaParams.addRule(BELOW, titleView.getId());
		mediaParams.addRule(ABOVE, captionView.getId());
		// FILL_PARENT equals -1, the value RelativeLayout treats as TRUE, so this rule centers the
		// media in the page.
		mediaParams.addRule(CENTER_IN_PARENT, LayoutParams.FILL_PARENT);
		// Margins of 20 dp at the sides and 50 dp at the top and bottom add space on top of the
		// BELOW and ABOVE rules.
		mediaParams.leftMargin = PopupUtil.convertDpInPixels(
				pageAdapter.context, 20);
		mediaParams.rightMargin = PopupUtil.convertDpInPixels(
				pageAdapter.context, 20);
		mediaParams.bottomMargin = PopupUtil.convertDpInPixels(
				pageAdapter.context, 50);
		mediaParams.topMargin = PopupUtil.convertDpInPixels(
				pageAdapter.context, 50);

		View view;

		// The LOADED test and the listener assignment both run while holding the monitor of the
		// current status value.
		synchronized (mediaView.getLoadStatus()) {
			if (MediaView.STATUS.LOADED.equals(mediaView.getLoadStatus()))
				view = createMediaView(style, mediaView, position);
			else {
				final ImageView loadingImageView = new ImageView(getContext());

				final ProgressBar pb = new ProgressBar(getContext());
				// The placeholder shows a ProgressBar's progress drawable inside a plain
				// ImageView; the ProgressBar itself is never added to the layout.
				loadingImageView.setImageDrawable(pb.getProgressDrawable());
				// The callback acts only on LOADED: it removes the placeholder and adds the built
				// view with the same mediaParams, so the position rules still apply.
				mediaView.loadStatusListener = new LoadStatusListener() {

					@Override
					public void onLoadStatusChanged(MediaView.STATUS status) {
						if (MediaView.STATUS.LOADED.equals(status)) {
							MediaPageView.this.removeView(loadingImageView);
							View tempView = createMediaView(style, mediaView, position);
							MediaPageView.this.addView(tempView,
									mediaParams);
						}

					}
				};

				view = loadingImageView;
			}
		}

		addView(view, mediaParams);

		// Create View for caption

		captionView.setTypeface(style.getMediaCaptionFontType(),
				style.getMediaCaptionFontStyle());
		captionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				style.getMediaCaptionFontSize());
		captionView.setTextColor(style.getMediaCaptionColor());

		String caption = pageAdapter.mediaAdapter.getItem(position)
				.getCaption();

		// Unlike the title, the caption is formatted without the popup's feature type.
		caption = pageAdapter.mediaAdapter.valueFormat.formatValue(caption,
				null);
		captionView.setText(caption);
		captionView.setGravity(Gravity.CENTER_HORIZONTAL);
		// The caption is cut to two lines with an ellipsis; the full text is reached by tapping
		// it, as handled below.
		captionView.setLines(2);
		captionView.setEllipsize(TextUtils.TruncateAt.END);

		LayoutParams captionParams = new LayoutParams(
				LayoutParams.FILL_PARENT,
				PopupUtil.convertDpInPixels(pageAdapter.context, 80));

		captionParams.alignWithParent = true;
		captionParams.addRule(ALIGN_PARENT_BOTTOM);
		addView(captionView, captionParams);

		// The listener keeps expandedCaption between clicks. The first qualifying click builds it
		// inside scrollView and adds scrollView at the bottom, while later clicks only refresh its
		// text, height and visibility.
		captionView.setOnClickListener(new OnClickListener() {

			TextView expandedCaption;

			@Override
			public void onClick(final View v) {

				String s = (String) captionView.getText();
				float xmax1 = captionView.getPaint().measureText(s);
				// Text measuring under about two caption widths fits in the caption's two lines,
				// so nothing is expanded.
				if ((double) xmax1 < 1.99D * (double) v.getWidth())
					return;
				// The height grows by 55 dp per caption width of text and is capped at 350 dp
				// before conversion to pixels; for example, 600 px of text in a 200 px caption
				// gives 3 × 55 = 165 dp.
				int height = (int) ((xmax1 / (float) v.getWidth()) * 55);
				height = Math.min(350, height);
				height = PopupUtil.convertDpInPixels(pageAdapter.context, height);
				if (scrollView != null && expandedCaption != null) {
					expandedCaption.setText(((TextView) v).getText());
					scrollView.setVisibility(View.VISIBLE);
					LayoutParams scrollParams = new LayoutParams(
							LayoutParams.FILL_PARENT, height);
					scrollParams.alignWithParent = true;
					scrollParams.addRule(ALIGN_PARENT_BOTTOM);
					scrollView.setLayoutParams(scrollParams);
					scrollView.invalidate();
					requestLayout();
					return;
				}
				
				scrollView.setBackgroundColor(style.getPopupBackgroundColor());
				expandedCaption = new TextView(getContext());
				// Without a unit argument this size is read as scaled pixels, unlike the dp sizes
				// used for the title and caption.
				expandedCaption.setTextSize(style.getMediaFullScreenCaptionFontSize());
				expandedCaption.setTextColor(style.getMediaFullScreenCaptionColor());
				expandedCaption.setTypeface(style.getMediaFullScreenCaptionFontType(), style.getMediaFullScreenCaptionFontStyle());
				expandedCaption.setBackgroundColor(style.getPopupBackgroundColor());
				
				expandedCaption.setText(((TextView) v).getText());
				expandedCaption.setGravity(Gravity.CENTER);
				scrollView.addView(expandedCaption, new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				
				LayoutParams scrollParams = new LayoutParams(
						LayoutParams.FILL_PARENT, height);
				scrollParams.alignWithParent = true;
				scrollParams.addRule(ALIGN_PARENT_BOTTOM);
				// Added last and aligned to the bottom, the scroll view is drawn over the caption
				// row.
				addView(scrollView, scrollParams);
				
				// Tapping the expanded text only hides it; the next caption click shows it again
				// through the reuse branch.
				expandedCaption.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						scrollView.setVisibility(View.GONE);
					}
				});
				return;
			}
		});
	}

	/**
	 * Chooses the view by what the MediaView holds: a chart first, then a bitmap, and otherwise
	 * its error message in 30 dp red bold text.
	 */
	View createMediaView(final ArcGISPopupStyle style,
			final MediaView mediaView, final int position) {
		View view = null;

		if (mediaView.getChart() != null) {

			final d mChart = mediaView.getChart();
			// Only for a chart of type i, the popup background color is stored into the w field of
			// the object that e() returns.
			if (mChart instanceof i) {
				((i) mChart).e().w = style.getPopupBackgroundColor();
			}
			
			final org.a.a.a_2 mapView = new org.a.a.a_2(
					getContext(), mChart);

			mapView.setGestureDetector(new GestureDetector(getContext(),
					new SimpleOnGestureListener() {
						@Override
						public boolean onSingleTapConfirmed(MotionEvent e) {

							// The tap coordinates go to mapView.a's a method, and a redraw is
							// posted whatever the result.
							org.a.a.d.a_2 interactiveobj = 
									mapView.a.a(e.getX(), e.getY());
							mapView.postInvalidate();
							
							
							// A hit of type org.a.a.d.d replaces the caption with its b_3 and c
							// values. Unless d is NaN, d times 100 is appended with two decimals
							// and a percent sign, so d = 0.256 adds " (25.60%)". Any other result
							// restores the formatted caption.
							if (interactiveobj instanceof org.a.a.d.d) {
								org.a.a.d.d seriesobj = (org.a.a.d.d) interactiveobj;
								String label = seriesobj.b_3 + " " + seriesobj.c
										+ (Double.isNaN(seriesobj.d) ? "" : (" ("
												+ new DecimalFormat("##.00")
														.format(seriesobj.d * 100d) + "%)"));
								
								captionView.setText(label);
							} else {
								
								String caption = pageAdapter.mediaAdapter.getItem(
										position).getCaption();

								caption = pageAdapter.mediaAdapter.valueFormat
										.formatValue(caption, null);
								captionView.setText(caption);
							}
							
							// Any open expanded caption is hidden so the new caption text can be
							// seen.
							if (scrollView != null) {
								scrollView.setVisibility(View.GONE);
							}
							
							captionView.invalidate();


							return true;
						}
						
						// Returning true on the down event keeps the gesture going so a single tap
						// can be confirmed.
						@Override
						public boolean onDown(MotionEvent e) {
							return true;
						}
					}));

			view = mapView;

		} else if (mediaView.getBitmap() != null) {
			final MediaImageView imageView = new MediaImageView(this,
					getContext(), position);

			view = imageView;
			// Check if the view is loaded, if so set the bitmap, if not create
			// load indicator
			
			if (!MediaView.STATUS.LOADED
					.equals(mediaView.getLoadStatus())) {
				// When the status is not LOADED, a progress drawable stands in, and the callback,
				// which replaces any earlier listener, sets the current bitmap on any status
				// change, not only LOADED.
				final ProgressBar pb = new ProgressBar(getContext());
				imageView.setImageDrawable(pb.getProgressDrawable());

				mediaView.loadStatusListener = new LoadStatusListener() {

					@Override
					public void onLoadStatusChanged(MediaView.STATUS status) {
						imageView.setImageBitmap(mediaView
								.getBitmap());
					}
				};
			} else {
				imageView.setImageBitmap(mediaView.getBitmap());
			}
			imageView.setId(4);
		} else {
			TextView textView = new TextView(getContext());
			view = textView;
			textView.setGravity(Gravity.CENTER);
			textView.setText(mediaView.getErrorMessage());
			textView.setTextColor(Color.RED);
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);

		}

		
		// All three kinds of media view share id 4.
		view.setId(4);

		return view;
	}

	/**
	 * Custom {@link ImageView} class for forwarding onTouch events to
	 * GestureDetector
	 * 
	 * 
	 */
	class MediaImageView extends ImageView {
		/**
		 * The owning page gives the tap handler a path through the adapter chain to this item's
		 * link.
		 */
		final MediaPageView ownerView;
		final int position;

		MediaImageView(MediaPageView ownerView, Context context, int position) {
			super(context);

			this.ownerView = ownerView;
			this.position = position;
		}

		/**
		 * Field initializers run after super(context) returns, so getContext() is already set
		 * here.
		 */
		GestureDetector gestureDetector = new GestureDetector(getContext(),
				new SimpleOnGestureListener() {

					@Override
					public boolean onDown(MotionEvent e) {
						return true;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {

						// The item's value is cast to an image media value, and its link URL is
						// formatted with the popup's feature type.
						PopupImageMediaValue imageMediaValue = (PopupImageMediaValue) ownerView.pageAdapter.mediaAdapter
								.getItem(MediaImageView.this.position)
								.getValue();
						
						String link = ownerView.pageAdapter.mediaAdapter.valueFormat.formatValue(ownerView.pageAdapter.mediaAdapter.popup.mFeatureType , imageMediaValue
								.getLinkURL(), null);
						// A null or empty formatted link leaves the tap consumed with no action
						// taken.
						if (link != null && link.length() > 0) {
							Uri webaddress = Uri.parse(link);

							Intent myIntent = new Intent(Intent.ACTION_VIEW,
									webaddress);
							// Starting an activity from the application context rather than from
							// an Activity requires FLAG_ACTIVITY_NEW_TASK.
							myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getContext().getApplicationContext().startActivity(
									myIntent);
						}

						return true;
					}
				});

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			// Every touch goes to the detector, and its true result from onDown is what lets this
			// view receive the rest of each gesture.
			return gestureDetector.onTouchEvent(event);
		}
	}

}

package com.esri.android.map;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This class offers UI for mobile optimized callout available on MapView. 
 * 
 * Build a custom UI, add it to CalloutPopupWindow, and use CalloutPopupWindow to show it on MapView. 
 * It can use a user defined GraphicsLayer for point snapping, 
 * supports callout dragging by detecting long press events on MapView, 
 * and can be styled with a CalloutStyle. 
 * <pre>{@code
 * CalloutPopupWindow popup = new CalloutPopupWindow(myCustomUIComponent);
 * popup.setCoordinates(point);
 * popup.showCallout(mapView);
 * ...
 * 
 * protected boolean onInterceptTouchEvent(MotionEvent event) {
 *   switch (event.getAction()) {
 *     case MotionEvent.ACTION_DOWN:
 *       if (CalloutPopupWindow.onLongPress(event)) {
 *         return true;
 *       }
 *       return false;
 *     case MotionEvent.ACTION_MOVE:
 *       CalloutPopupWindow.onDragPointerMove(mapView, event);
 *       return true;
 *     case MotionEvent.ACTION_UP:
 *       CalloutPopupWindow.onDragPointerUp(mapView, event);
 *       return true;
 *   }
 *   return false;
 * }
 * }</pre>
 *
 */
@Deprecated
public class CalloutPopupWindow {

	private static final int MIN_PADDING = 6;
	private static final int DEFAULT_TOLERANCE = 20;
	/**
	 * Registry of popups added by showCallout and dropped by hide or removeAll. refreshAll,
	 * onLongPress and count read it.
	 */
	private static List allPopups = Collections
			.synchronizedList(new ArrayList());
	/**
	 * The one popup being dragged between a successful onLongPress and onDragPointerUp. It is null
	 * when no drag is in progress.
	 */
	private static CalloutPopupWindow draggingPopup;
	Point coordinates;
	private View contentView ;

	BubbleShape shape;

	PopupWindow popupWindow;
	RelativeLayout container;
	int offsetX;
	int offsetY;
	Point screenPoint;
	int[] locationOnScreen = new int[2];
	static final String TAG = "CalloutPopupWindow";
	private GraphicsLayer snappingLayer;
	private MODE mode = MODE.CLIP;
	/**
	 * Zero or below falls back to DEFAULT_TOLERANCE, both in the long-press hit test and in
	 * snapping.
	 */
	private int tolerance = -1;
	private int windowX = -1;
	private int windowY = -1;
	private int width;
	private int height;
	/**
	 * getCalloutSize treats zero or negative limits as no limit.
	 */
	private int maxWidth;
	private int maxHeight;
	private boolean sizeFixed = false;
	/**
	 * Set when the anchor point left the view. The window is then dismissed, but the popup stays
	 * registered so a refresh can show it again.
	 */
	boolean outOfBounds;

	/**
	 * Uses pre-existing UI element to create a callout, using clip mode and
	 * default style.
	 *
	 * @param view
	 *            Element representing the content of the callout. This method
	 *            sets padding on the view as necessary.
	 */
	public CalloutPopupWindow(View view) {
		this(view, MODE.CLIP, null);
	}

	/**
	 * Uses pre-existing UI element to create a callout.
	 *
	 * @param view
	 *            Element representing the content of the callout. This method
	 *            sets padding on the view as necessary.
	 * @param mode
	 *            CLIP or OVERFLOW
	 */
	public CalloutPopupWindow(View view, MODE mode) {
		this(view, mode, null);
	}

	/**
	 * Uses pre-existing UI element to create a callout.
	 *
	 * @param view
	 *            Element representing the content of the callout. This method
	 *            sets padding on the view as necessary.
	 * @param mode
	 *            CLIP or OVERFLOW
	 * @param style
	 *            Callout style to use.
	 */
	public CalloutPopupWindow(View view, MODE mode, CalloutStyle style) {
		this.contentView = view;
		applyMinPadding(view);
		// A null mode falls back to CLIP.
		this.mode = mode == null ? MODE.CLIP : mode;

		this.popupWindow = new PopupWindow(new View(view.getContext()));
		// With a null style the shape has no anchor yet. showCallout supplies the map's callout
		// style before any size or padding is read.
		this.shape = new BubbleShape(style);
		this.popupWindow.setBackgroundDrawable(new ShapeDrawable(this.shape));
	}

	/** Number of registered popups. */
	static int count() {
		if (allPopups == null) {
			return 0;
		}
		return allPopups.size();
	}

	private void applyMinPadding(View view) {
		// Ensures the content view has at least the minimum padding on every side
		view.setPadding(
				view.getPaddingLeft() > MIN_PADDING ? view.getPaddingLeft()
						: MIN_PADDING,
				view.getPaddingTop() > MIN_PADDING ? view.getPaddingTop()
						: MIN_PADDING,
				view.getPaddingRight() > MIN_PADDING ? view.getPaddingRight()
						: MIN_PADDING,
				view.getPaddingBottom() > MIN_PADDING ? view.getPaddingBottom()
						: MIN_PADDING);
	}

	static void refreshAll(MapView mapView) {
		for (Iterator it = CalloutPopupWindow.allPopups.iterator(); it
				.hasNext();) {
			CalloutPopupWindow popup = (CalloutPopupWindow) it.next();
			// Posts a refresh for each registered popup; scheduleRefresh decides whether one is
			// needed.
			popup.scheduleRefresh(mapView);
		}
	}

	final boolean isOutOfBounds(MapView mapView, int x, int y) {
		// CLIP hides the popup as soon as the anchor point leaves the view. OVERFLOW lets the
		// point go up to one callout size outside: with a 100 px wide callout, x from -100 to
		// viewWidth + 100 still counts as in bounds.
		if (this.mode == MODE.CLIP) {
			return x < 0 || y < 0 || x > mapView.viewWidth
					|| y > mapView.viewHeight;
		}
		int[] dim = this.getCalloutSize();
		return x + dim[0] < 0 || y + dim[1] < 0 || x - dim[0] > mapView.viewWidth
				|| y - dim[1] > mapView.viewHeight;
	}

	private void measureContent() {
		// Measuring never overwrites a size given through setSize.
		if (this.sizeFixed) {
			return;
		}
		this.contentView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		// A measure spec of 0 is UNSPECIFIED, so the content reports its natural size.
		this.contentView.measure(0, 0);
		// Both sides are at least four half arrow widths, 46 px after truncation, so the arrow and
		// the rounded corners fit.
		this.width = (int) Math.max(Anchor.HALF_ARROW_WIDTH * 4,
				this.contentView.getMeasuredWidth());
		this.height = (int) Math.max(Anchor.HALF_ARROW_WIDTH * 4,
				this.contentView.getMeasuredHeight());
	}

	private void scheduleRefresh(MapView mapView) {
		// Without coordinates or a loaded map there is no screen point to compute.
		if (this.coordinates == null || !mapView.isLoaded()) {
			return;
		}
		// A popup that is neither showing nor out of bounds gets no refresh, so map changes don't
		// reopen it. An out-of-bounds popup is still refreshed so it can reappear.
		if (!this.popupWindow.isShowing() && !this.outOfBounds) {
			return; // No need for a refresh
		}
		// The work runs later on the UI thread through the map view's message queue.
		mapView.post(new RefreshTask(this, mapView));
	}

	final int[] updateLayout() {
		int[] padding = this.shape.getAnchor().getPadding();
		int[] size = this.getCalloutSize();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size[0], size[1]);
		// Margins are ordered left, top, right, bottom, as returned by getPadding, and leave room
		// for the arrow.
		lp.setMargins(padding[0], padding[1], padding[2], padding[3]);
		// The container is built once, on the first layout. Later calls resize the content, or put in
		// a content view that setContent stored while the popup was hidden.
		if (this.container == null) {
			this.container = new RelativeLayout(this.contentView.getContext());
			this.container.addView(this.contentView, lp);
			this.popupWindow.setContentView(this.container);
		} else if (this.contentView.getParent() != this.container) {
			this.container.removeAllViews();
			this.container.addView(this.contentView, lp);
		} else {
			this.contentView.setLayoutParams(lp);
			this.container.invalidate();
		}
		return size;
	}

	final int[] getCalloutSize() {

		this.measureContent();

		// Example: content measured at 120 x 50, with max width 80 and a LOWER_MIDDLE anchor
		// (padding 0, 0, 0, 20), gives 80 x 70.
		int w = this.maxWidth > 0 ? Math.min(this.maxWidth, this.width)
				: this.width;
		int h = this.maxHeight > 0 ? Math.min(this.maxHeight, this.height)
				: this.height;
		int[] padding = this.shape.getAnchor().getPadding();

		return new int[] { w + padding[0] + padding[2],
				h + padding[1] + padding[3] };
	}

	/** Drags an existing popup. */
	public static void onDragPointerMove(MapView mapView, MotionEvent event) {
		if (draggingPopup != null) {
			// The popup follows the finger. The posted refresh task recomputes its screen point.
			draggingPopup.coordinates = mapView.toMapPoint(event.getX(),
					event.getY());
			draggingPopup.scheduleRefresh(mapView);
		}
	}

	/** Stops dragging an existing popup. */
	public static void onDragPointerUp(MapView mapView, MotionEvent event) {
		if (draggingPopup != null) {
			draggingPopup.coordinates = mapView.toMapPoint(event.getX(),
					event.getY());
			if (draggingPopup.snappingLayer != null) {
				// Asks for at most one graphic within the tolerance around the release point.
				int[] ids = draggingPopup.snappingLayer.getGraphicIDs(
						event.getX(),
						event.getY(),
						draggingPopup.tolerance > 0 ? draggingPopup.tolerance
								: DEFAULT_TOLERANCE, 1);
				if (ids != null && ids.length > 0) {
					Geometry geometry = draggingPopup.snappingLayer
							.getGraphic(ids[0]).getGeometry();
					// Only point geometries snap. For any other geometry the popup stays where the
					// finger was released.
					if (Geometry.isPoint(geometry.getType().value())) {
						Point point = (Point) geometry;
						draggingPopup.coordinates = point;
					}
				}
			}
			// Clears the drag highlight and ends the drag, so later move and up events do nothing.
			draggingPopup.shape.setHighlighted(false);
			draggingPopup.refresh();
			draggingPopup = null;
		}
	}

	/**
	 * Initiates a drag on long press. Returns true if it happened over a popup.
	 */
	public static boolean onLongPress(MotionEvent event) {
		for (Iterator it = allPopups.iterator(); it.hasNext();) {
			CalloutPopupWindow popup = (CalloutPopupWindow) it.next();
			if (popup.isShowing()) {
				// Distance is measured from the anchor point on screen, not from the window.
				// Example: a press 12 px across and 16 px down is 20 px away, which is not below
				// the default tolerance of 20.
				double distance = Math.sqrt(Math.pow(popup.screenPoint.getX()
						- event.getX(), 2)
						+ Math.pow(popup.screenPoint.getY() - event.getY(), 2));
				if (distance < (popup.tolerance > 0 ? popup.tolerance
						: DEFAULT_TOLERANCE)) {
					// The first matching popup in registry order wins, and only one popup can be
					// dragged at a time.
					draggingPopup = popup;
					popup.shape.setHighlighted(true);
					draggingPopup.refresh();
					return true;
				}
			}
		}
		return false;
	}

	/** Removes popups currently showing in this view. */
	public static void removeAll() {

		for (Iterator it = allPopups.iterator(); it.hasNext();) {
			CalloutPopupWindow element = (CalloutPopupWindow) it.next();
			if (element != null)
				element.popupWindow.dismiss();
			// Removal goes through the iterator so the list isn't changed behind it.
			it.remove();
		}
	}

	/** Returns coordinates. */
	public Point getCoordinates() {
		return this.coordinates;
	}

	/** Returns max height for this popup, if any. */
	public int getMaxHeight() {
		return this.maxHeight;
	}

	/** Returns max width for this popup, if any. */
	public int getMaxWidth() {
		return this.maxWidth;
	}

	/** Returns offset applied to the default popup position. */
	public int[] getOffset() {
		return new int[] { this.offsetX, this.offsetY };
	}

	/** Returns the style for this popup. */
	public CalloutStyle getStyle() {
		return this.shape.getStyle();
	}

	/** Hides this popup. */
	public void hide() {
		if (this.popupWindow.isShowing()) {
			this.popupWindow.dismiss();
		}
		if (allPopups.contains(this)) {
			allPopups.remove(this);
		}
	}

	/** Whether this popup is continuously showing */
	public boolean isShowing() {
		return this.popupWindow.isShowing() && !this.outOfBounds;
	}

	/** Refresh this popup. */
	public void refresh() {
		// Repositions from the screen point cached by the last show or refresh task. Coordinates
		// are not projected again here.
		if (this.popupWindow.isShowing() && !this.outOfBounds) {
			this.container.invalidate();
			int[] size = this.getCalloutSize();
			int[] offset = this.shape
					.getAnchor()
					.getArrowOffset(size[0], size[1]);
			int x = (int) this.screenPoint.getX() + offset[0] + this.offsetX
					+ this.locationOnScreen[0];
			// offsetY is subtracted because positive values move the popup up, while screen y
			// grows downward.
			int y = (int) this.screenPoint.getY() + offset[1] - this.offsetY
					+ this.locationOnScreen[1];
			this.popupWindow.update(x, y, size[0], size[1]);
		}
	}

	/**
	 * Sets anchor for this callout. The shape will be displayed oriented in
	 * that direction.
	 *
	 * @param anchor
	 *            Index of the anchor to use.
	 */
	public void setAnchor(int anchor) {
		this.shape.setAnchor(anchor);
	}

	/**
	 * Changes content view for this popup.
	 *
	 * @param view
	 *            View to use as content for popup callout. It can be any UI
	 *            element
	 */
	public void setContent(View view) {
		this.contentView = view;
		applyMinPadding(view);
		// While not showing, the new view is only stored and padded.
		if (!this.isShowing()) {
			return;
		}
		this.container.removeAllViews();

		// Margins leave room for the arrow of the current anchor
		int[] padding = this.shape.getAnchor().getPadding();
		int[] size = this.getCalloutSize();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size[0], size[1]);
		lp.setMargins(padding[0], padding[1], padding[2], padding[3]);
		this.container.addView(view, lp);
		this.refresh();
	}

	/** Attaches coordinates to popup. */
	public void setCoordinates(Point coordinates) {
		this.coordinates = coordinates;
	}

	/** Sets max height for this popup. */
	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	/** Sets max width for this popup. */
	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	/**
	 * Sets mode to use for this popup.
	 *
	 * @param mode
	 *            CLIP hides the callout as soon as its anchor point leaves the
	 *            view. OVERFLOW keeps it showing until the anchor point is
	 *            further outside the view than the callout size.
	 */
	public void setMode(MODE mode) {
		this.mode = mode;
	}

	/** Moves popup away by given x,y offset. */
	public void setOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	/** Sets fixed size for content UI. */
	public void setSize(int width, int height) {
		this.sizeFixed = true;
		this.width = width;
		this.height = height;
	}

	/** GraphicsLayer to use for snapping when dragging callouts. */
	public void setSnappingLayer(GraphicsLayer snappingLayer) {
		this.snappingLayer = snappingLayer;
	}

	/** Sets callout style using attributes available in a style resource. */
	public void setStyle(Context context, int styleResId) {

		// -1 selects the default style instead of reading a resource.
		if (styleResId != -1) {
			XmlResourceParser parser = context.getResources().getXml(styleResId);
			boolean found = true;
			try {
				// Advances to the calloutViewStyle start tag so the attribute set below reads that
				// element's attributes.
				while ((parser.getEventType() != XmlResourceParser.START_TAG)
						|| (!parser.getName().equals("calloutViewStyle"))) {
					if (parser.getEventType() == XmlResourceParser.END_DOCUMENT) {
						found = false;
						break;
					}
					parser.next();
				}

			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			AttributeSet attrs = Xml.asAttributeSet(parser);
			this.setStyle(found ? new CalloutStyle(context, attrs)
					: new CalloutStyle(context));
			parser.close();
		} else {
			this.setStyle(new CalloutStyle(context));
		}
	}

	/** Sets the style for this popup. */
	public void setStyle(CalloutStyle style) {
		if (style == null) {
			return;
		}
		this.shape.setStyle(style);
	}

	/** Sets snapping tolerance in pixels to use when dragging. */
	public void setTolerance(int tolerance) {
		// Negative values are ignored. Zero is stored but behaves like the default, since the
		// checks require a positive tolerance.
		if (tolerance >= 0) {
			this.tolerance = tolerance;
		}
	}

	/**
	 * Show this popup window using its previous coordinates and offset.
	 *
	 * @param mapView
	 *            MapView to attach this popup
	 */
	public void showCallout(MapView mapView) {
		this.showCallout(mapView, this.coordinates, this.offsetX, this.offsetY);
	}

	/**
	 * Show this popup window.
	 *
	 * @param mapView
	 *            MapView to attach this popup
	 * @param coordinates
	 *            Point in map to anchor callout
	 * @param offsetX
	 *            Moves popup away from given coordinates,
	 *            negative numbers to the left
	 * @param offsetY
	 *            Moves popup away from given coordinates,
	 *            positive numbers upwards
	 */
	public void showCallout(MapView mapView, Point coordinates, int offsetX,
			int offsetY) {
		// Dismisses first so showAtLocation below places the window afresh, since it has no effect
		// on a window already showing. This also clears a stale out-of-bounds flag.
		if (this.popupWindow.isShowing() || this.outOfBounds) {
			this.popupWindow.dismiss();
			this.outOfBounds = false;
		}
		// Registered before the bounds check so an out-of-bounds popup still receives refreshes.
		if (!allPopups.contains(this)) {
			allPopups.add(this);
		}
		this.coordinates = coordinates;

		mapView.getLocationOnScreen(this.locationOnScreen);

		this.screenPoint = mapView.toScreenPoint(this.coordinates);

		// Falls back to the map's callout style. The anchor is only known once a style is set.
		if (this.shape.getStyle() == null) {
			this.shape.setStyle(mapView.callout.getStyle());
		}

		int[] size = this.getCalloutSize();
		// A floating anchor may switch sides to keep the callout inside the view. Fixed anchors
		// are left alone.
		if (this.shape.isFloating()) {
			this.shape.setAnchorIfAllowed(this.shape
					.getAnchor().adjust(mapView.viewWidth, mapView.viewHeight,
							(int) this.screenPoint.getX(),
							(int) this.screenPoint.getY(), size[0], size[1]));
		}
		if (this.isOutOfBounds(mapView, (int) this.screenPoint.getX(),
				(int) this.screenPoint.getY())) {
			this.outOfBounds = true;
			// Shown again by a later refresh once back in bounds.
			return;
		}

		// Lay out the content and show the window next to the anchor point
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		// Clipping is off so the window can sit partly beyond the screen edge, which OVERFLOW mode
		// relies on.
		this.popupWindow.setClippingEnabled(false);
		int[] popupSize = this.updateLayout();
		this.popupWindow.setWidth(popupSize[0]);
		this.popupWindow.setHeight(popupSize[1]);

		int[] offset = this.shape
				.getAnchor()
				.getArrowOffset(popupSize[0], popupSize[1]);
		// screenPoint is relative to the map view, so the view's screen location is added.
		// Example: LOWER_MIDDLE with a 100 x 60 callout gives an offset of (-50, -60), which puts
		// the arrow tip on the point.
		this.windowX = (int) this.screenPoint.getX() + offset[0] + this.offsetX
				+ this.locationOnScreen[0];
		this.windowY = (int) this.screenPoint.getY() + offset[1] - this.offsetY
				+ this.locationOnScreen[1];
		this.popupWindow.showAtLocation(mapView, Gravity.NO_GRAVITY,
				this.windowX, this.windowY);

	}

	/**
	 * Decides when a callout whose anchor point leaves the view is hidden.
	 */
	public enum MODE {
		CLIP, OVERFLOW
	}

}

package com.esri.android.map;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.esri.core.geometry.Point;

/**
 * Callout window for a MapView.
 *
 * The Callout shows information about a point on the Map in a view also containing a popup view,
 * as for instance a tool tip.
 */
public class Callout {
  public static final int ANCHOR_POSITION_UPPER_LEFT_CORNER = 0;
  public static final int ANCHOR_POSITION_UPPER_MIDDLE = 1;
  public static final int ANCHOR_POSITION_UPPER_RIGHT_CORNER = 2;
  public static final int ANCHOR_POSITION_RIGHT_MIDDLE = 3;
  public static final int ANCHOR_POSITION_LOWER_RIGHT_CORNER = 4;
  public static final int ANCHOR_POSITION_LOWER_MIDDLE = 5;
  public static final int ANCHOR_POSITION_LOWER_LEFT_CORNER = 6;
  public static final int ANCHOR_POSITION_LEFT_MIDDLE = 7;
  public static final int ANCHOR_POSITION_FLOATING = 8;
  private static final int DEFAULT_CORNER_CURVE = 12; // dip
  /**
   * Every public method except the touch flag forwards here. The view holds the coordinates, the
   * content, the style and the visibility state.
   */
  CalloutView calloutView;
  /**
   * ContentLayer.onTouchEvent reads this on every touch. When it is true, touches on the bubble
   * are not consumed, so they reach the MapView. Changing it needs no refresh.
   */
  boolean passTouchEvents = true;
  /**
   * Records whether the last show was the animated kind. refreshView replays the same kind of
   * show. Only animatedShow sets it to true, and each show variant sets it back to false.
   */
  boolean animatedShowing = false;

  /**
   * Internal use only.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  Callout(MapView mapView) {
    calloutView = new CalloutView(this, mapView);
    // The bubble itself is forced to left-to-right so the anchor geometry never mirrors in
    // right-to-left locales. The content view gets the locale direction separately.
    // setLayoutDirection exists only from API 17, hence the version check.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
      calloutView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }
  }

  /**
   * Internal use only.
   */
  void refreshView() {
    // Replays the last show with the stored point and content, animated or not according to
    // animatedShowing. It bypasses the check that the map is idle.
    calloutView.refreshContent();
  }

  /**
   * Internal use only.
   */
  void applyStyle(AttributeSet attributeSet) {
    calloutView.applyStyleAttributes(attributeSet);
  }

  /**
   * Hide the callout with a animation. Use {@link #hide()} for an immediate removal.
   */
  public void animatedHide() {
    calloutView.animatedHide();
  }

  /**
   * Shows callout with a popup view at a specific point in the map with an animation effect.
   *
   * @param mapPoint The point where the callout will be shown. The point must be expressed in
   *                 map's spatial reference.
   * @param view     The view with the contents of the callout.
   */
  public void animatedShow(Point mapPoint, View view) {
    // The show is skipped while the MapView is not loaded, and with false also while it is not
    // idle. The flag is still set in either case.
    calloutView.showAnimated(mapPoint, view, false);
    animatedShowing = true;
  }

  /**
   * @return the coordinates (point on the map) where the callout is shown.
   */
  public Point getCoordinates() {
    return calloutView.getCoordinates();
  }

  /**
   * @return the maximum height in pixels that can be used by the callout content area
   * (not taking into account any border).
   */
  public int getMaxHeight() {
    // Pixel values are read straight from the style. The dp variants convert with the density of
    // the view's context.
    return calloutView.style.getMaxHeight();
  }

  /**
   * @return the maximum height in dp that can be used by the callout content area (not taking
   * into account any border). Callout take into account the actual device density, so 1 dp is
   * shown as 1 point in the standard density.
   */
  public int getMaxHeightDp() {
    return calloutView.style.getMaxHeightDp(calloutView.getContext());
  }

  /**
   * @return the maximum width in pixels that can be used by the callout content area (not
   * taking into account any border).
   */
  public int getMaxWidth() {
    return calloutView.style.getMaxWidth();
  }

  /**
   * @return the maximum width in dp that can be used by the callout content area (not taking
   * into account any border). Callout take into account the actual device density, so 1 dp is
   * shown as 1 point in the standard density.
   */
  public int getMaxWidthDp() {
    return calloutView.style.getMaxWidthDp(calloutView.getContext());
  }

  /**
   * @return the callout offset in pixels in respect of the shown location. The offset is the
   * distance between the anchor location and shown location.
   */
  public int[] getOffset() {
    // A new array of {x, y} is built on each call, so changing it does not move the callout.
    return calloutView.getOffsetPx();
  }

  /**
   * @return the callout offset in dp in respect of the shown location. The offset is the
   * distance between the anchor location and shown location.
   */
  public int[] getOffsetDp() {
    return calloutView.getOffsetDp();
  }

  /**
   * @return the CalloutStyle object used to render the callout window.
   */
  public CalloutStyle getStyle() {
    return calloutView.getStyle();
  }

  /**
   * Hides the callout if it is showing.
   */
  public void hide() {
    calloutView.hide();
  }

  /**
   * Indicates whether it is allowed to pass touch events on the callout to the MapView.
   *
   * The default value is true, which means touch events on the callout are passed to the
   * MapView.
   *
   * @return true when it is allowed.
   */
  public boolean isPassTouchEventsToMapView() {
    return passTouchEvents;
  }

  /**
   * @return true if the callout is currently showing, else false.
   */
  public boolean isShowing() {
    return calloutView.isShowing();
  }

  /**
   * Changes the location of the callout. The new location supports the anchoring option from the
   * CalloutStyle, and will use the current content and style information.
   *
   * @param mapPoint the new location to use for the callout. The point must be expressed in
   *                 map's spatial reference.
   */
  public void move(Point mapPoint) {
    // The point is projected to screen at once. The current content is then posted again, which
    // triggers a new layout at the new position.
    calloutView.moveTo(mapPoint);
  }

  /**
   * Forces the callout to resolve all current information, and to redraw itself. Use this
   * operation to forcefully refresh the callout content.
   */
  public void refresh() {
    calloutView.refresh();
  }

  /**
   * Sets the content View to be placed inside the callout.
   *
   * @param view The content View set on the callout.
   */
  public void setContent(View view) {
    calloutView.setContent(view);
  }

  /**
   * Sets the coordinates (point on the map) where the callout is shown.
   *
   * This property needs to be set in order to show the callout.
   *
   * @param mapPoint The point where the callout needs to be shown in the map view. The mapPoint
   *                 must be expressed in map's spatial reference.
   */
  public void setCoordinates(Point mapPoint) {
    calloutView.setCoordinates(mapPoint);
  }

  /**
   * Sets the maximum height in pixels to be used by the callout content area (not taking into
   * account any border).
   *
   * @param height The maximum height in pixels.
   */
  public void setMaxHeight(int height) {
    // This takes effect on the next measure, through availableHeight, and only when it is positive
    // and smaller than the view height.
    calloutView.style.setMaxHeight(height);
  }

  /**
   * Sets the maximum height in dp to be used by the callout content area (not taking into
   * account any border). Callout take into account the actual device density, so 1 "dp" is
   * shown as 1 point in the standard density.
   *
   * @param height The maximum height in dp.
   */
  public void setMaxHeightDp(int height) {
    calloutView.style.setMaxHeightDp(height, calloutView.getContext());
  }

  /**
   * Sets the maximum width in pixels to be used by the callout content area (not taking into
   * account any border).
   *
   * @param widthPx The allowed maximum width in pixels.
   */
  public void setMaxWidth(int widthPx) {
    calloutView.style.setMaxWidth(widthPx);
  }

  /**
   * Sets the maximum width in dp to be used by the callout content area (not taking into
   * account any border). Callout take into account the actual device density, so 1 "dp" is
   * shown as 1 point in the standard density.
   *
   * @param widthDp The allowed maximum width in dp.
   */
  public void setMaxWidthDp(int widthDp) {
    calloutView.style.setMaxWidthDp(widthDp, calloutView.getContext());
  }

  /**
   * Sets the callout offset in respect of the shown location.
   *
   * The offset is the distance between the anchor location and shown location.
   *
   * @param offsetX The X offset from the shown location.
   * @param offsetY The Y offset from the shown location.
   */
  public void setOffset(int offsetX, int offsetY) {
    calloutView.setOffset(offsetX, offsetY);
  }

  /**
   * Sets the callout offset in respect of the shown location.
   *
   * The offset is the distance between the anchor location and shown location.
   *
   * @param offsetXdp the X offset from the shown location in dp.
   * @param offsetYdp the Y offset from the shown location in dp.
   */
  public void setOffsetDp(int offsetXdp, int offsetYdp) {
    calloutView.setOffsetDp(offsetXdp, offsetYdp);
  }

  /**
   * Determines whether it is allowed to pass touch events on the callout to the MapView.
   *
   * The default value is true, which means touch events on the callout are passed to the
   * MapView.
   *
   * @param passTouchEvents Specifies if touch events on the Callout are allowed to be passed to
   *                        the MapView.
   */
  public void setPassTouchEventsToMapView(boolean passTouchEvents) {
    this.passTouchEvents = passTouchEvents;
  }

  /**
   * Sets the style for the callout by referencing a style resource. Subsequent calls on
   * individual style properties via methods on the Callout will be relative to the
   * <br></br>specified style resource values. If styleRes is -1 then the style values will be
   * obtained from defaults.
   *
   * @param styleRes The resource Id for a CalloutStyle specification.
   */
  public void setStyle(int styleRes) {
    // A value of -1 resets to the default style. Any other value must name an XML resource that
    // contains a calloutViewStyle element.
    calloutView.setStyleRes(styleRes);
  }

  /**
   * Sets the style specifications for the callout window.
   *
   * @param style The CalloutStyle to be applied to the callout window.
   */
  public void setStyle(CalloutStyle style) {
    // A null style keeps the current one, but the callout is still refreshed.
    calloutView.setStyle(style);
  }

  /**
   * Shows the callout at the currently specified coordinates with the currently set content
   * view and style.
   * <p/>
   * This method will use the current content and position. If the position has not been set yet
   * using a previous call on {@link #setCoordinates(com.esri.core.geometry.Point)} the callout
   * will not show.
   * <p/>
   * In some use cases you may want to override the currently set contents and position but use a
   * different content view and or position. In these cases {@link #show(com.esri.core.geometry
   * .Point, android.view.View)} is offered.
   */
  public void show() {
    // This uses the stored coordinates. If they were never set, nothing is shown.
    calloutView.show();
    animatedShowing = false;
  }

  /**
   * Shows the callout at the mapPoint position with the currently set content view.
   *
   * @param mapPoint The new point where the callout needs to be shown in the map view. The mapPoint
   *                 must be expressed in map's spatial reference.
   */
  public void show(Point mapPoint) {
    calloutView.showAtPoint(mapPoint);
    animatedShowing = false;
  }

  /**
   * Assigns a content view to a callout and displays the callout at a specified map point
   * (coordinate). If the content view is not null, the new content view will be displayed in
   * the callout. It will also become the current content view used on further calls to {@link
   * #show()}.
   *
   * @param mapPoint    The point where the callout needs to be shown in the map view. The point must
   *                    be expressed in map's spatial reference.
   * @param contentView The content view to be displayed inside the callout.
   */
  public void show(Point mapPoint, View contentView) {
    // The bubble only becomes visible while the MapView is idle. Otherwise only the coordinates
    // and the content are stored. A later show() or refreshView uses them.
    calloutView.showAnchored(mapPoint, contentView, false);
    animatedShowing = false;
  }
}

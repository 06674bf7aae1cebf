/*
 * Draws the callout bubble over a MapView and positions it there. The view projects a map point to
 * the screen and builds a rounded outline with an arrow at the style's anchor. It then places
 * itself so the arrow tip (pivot) lands on that screen point, shifted by the offset. Content sits
 * in a ContentLayer whose background is a BubbleDrawable of the outline. Content, visibility and
 * relayout changes are posted to a Handler and applied later by MessageHandler, so setContent,
 * refresh and the show methods take effect asynchronously. A floating style lets updatePosition
 * switch anchors when the bubble would overflow the map's edges.
 */
package com.esri.android.map;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.esri.core.geometry.Point;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Popup window used by the Callout.
 */
class CalloutView extends FrameLayout {
  private static final int MODE_NONE = 0;
  /**
   * Its value 1 is the MessageHandler case that sets the view VISIBLE and clears animatingShow.
   */
  private static final int MODE_SHOW = 1;
  private static final int MODE_HIDE = 2;
  private static final int MODE_UPDATE = 3;
  private static final int STATE_IDLE = 0;
  private static final int STATE_SHOWING = 1;
  private static final int STATE_HIDING = 2;
  /**
   * Length of both the grow-in and shrink-out scale animations.
   */
  private static final int ANIMATION_DURATION_MS = 200;
  /**
   * Fallback content size in pixels, used by rebuildPath when there is no content or it measures
   * zero.
   */
  private static final int DEFAULT_WIDTH = 20;
  private static final int DEFAULT_HEIGHT = 20;
  /**
   * Marks lastWidth/lastHeight as not yet measured, and is the style id setStyleRes treats as a
   * request for the default style.
   */
  private static final int UNSET = -1;
  /**
   * Pixels per dp, used for the arrow size and the dp offset conversions.
   */
  private final float density =
      getResources().getDisplayMetrics().density;
  final Callout owner;
  private final int cornerCurve;
  private final int halfCornerCurve;
  /**
   * Screen projection of mapPoint; draw and onLayout re-project when it is null but mapPoint
   * exists.
   */
  Point screenPoint;
  Point mapPoint;
  MapView mapView;
  /**
   * Bubble outline, rebuilt by rebuildPath and shifted so its stroked bounds start at the origin.
   */
  public Path path;
  private ContentLayer contentLayer;
  private Point offset = new Point(0, 0);
  /**
   * Arrow tip in the bubble's local coordinates; onLayout subtracts it from the screen point, and
   * both scale animations pivot on it.
   */
  PointF pivot = new PointF(0, 0);
  int strokeWidth = 1;
  RectF bounds = new RectF();
  View content = null;
  /**
   * Available size at the last content measurement; onMeasure remeasures content only when
   * availableWidth/availableHeight differ from these.
   */
  private int lastWidth = UNSET;
  private int lastHeight = UNSET;
  /**
   * True from a show request until the handler's show message runs; isShowing relies on it in that
   * window.
   */
  boolean animatingShow = false;
  CalloutStyle style = new CalloutStyle(getContext());
  /**
   * Runs queued work on the thread that created this view, after the current call returns.
   */
  final Handler handler = new Handler(new MessageHandler(this));

  CalloutView(Callout owner, MapView mapView) {
    super(mapView.getContext());
    this.owner = owner;
    this.mapView = mapView;
    // Without this a FrameLayout skips draw, so the overridden draw with its visibility checks
    // would not run.
    setWillNotDraw(false);
    // 12 dp
    cornerCurve = (int) (density * 12.0F);
    // With density 2, cornerCurve is 24 px and this is 12 px; together they set the arrow length,
    // half-base and corner-arrow step.
    halfCornerCurve = cornerCurve / 2;
    contentLayer = new ContentLayer(this, mapView.getContext());
    // The content layer is never smaller than two style corner radii each way, leaving room for
    // the rounded corners.
    contentLayer.setMinimumHeight(style.getCornerCurve() * 2);
    contentLayer.setMinimumWidth(style.getCornerCurve() * 2);
    addView(contentLayer);
    // Starts hidden; only the handler's show message makes it VISIBLE.
    setVisibility(GONE);
  }

  /*
   * anchor is the overflowing edge: 0 bottom, 1 top, 2 left, 3 right.
   */
  private boolean flipIfOverflow(int anchor, Rect newBounds) {
    // A dimension counts as available when the bubble takes at most half the map view. In that
    // case the flip happens wherever the point is; otherwise it happens only if the point lies far
    // enough toward the other side. Example: with viewHeight 1200, bubble height 700 and
    // UPPER_MIDDLE overflowing the bottom, the anchor flips to LOWER_MIDDLE only when y exceeds
    // 600.
    boolean availableWidth = newBounds.width() > mapView.viewWidth / 2 ? false : true;
    boolean availableHeight = newBounds.height() > mapView.viewHeight / 2 ? false : true;
    boolean repositioned = false;
    switch (anchor) {
    case 0: {
      // Bottom overflow moves the arrow down so the bubble rises: upper corners become side
      // middles and side middles become lower corners; other anchors stay.
      switch (style.getRawAnchor()) {
      case Callout.ANCHOR_POSITION_UPPER_LEFT_CORNER:
        if (availableHeight || screenPoint.getY() > mapView.viewHeight / 3) {
          repositioned = applyAnchor(Callout.ANCHOR_POSITION_LEFT_MIDDLE);
        }
        break;
      case Callout.ANCHOR_POSITION_UPPER_MIDDLE:
        if (availableHeight || screenPoint.getY() > mapView.viewHeight / 2) {
          repositioned = applyAnchor(Callout.ANCHOR_POSITION_LOWER_MIDDLE);
        }
        break;
      case Callout.ANCHOR_POSITION_UPPER_RIGHT_CORNER:
        if (availableHeight || screenPoint.getY() > mapView.viewHeight / 3) {
          repositioned = applyAnchor(Callout.ANCHOR_POSITION_RIGHT_MIDDLE);
        }
        break;
      case Callout.ANCHOR_POSITION_RIGHT_MIDDLE:
        if (availableHeight || screenPoint.getY() > mapView.viewHeight * 2 / 3) {
          repositioned = applyAnchor(Callout.ANCHOR_POSITION_LOWER_RIGHT_CORNER);
        }
        break;
      case Callout.ANCHOR_POSITION_LEFT_MIDDLE:
        if (availableHeight || screenPoint.getY() > mapView.viewHeight * 2 / 3) {
          repositioned = applyAnchor(Callout.ANCHOR_POSITION_LOWER_LEFT_CORNER);
        }
        break;
      }
      break;
    }
    case 1: {
      // Top overflow is the mirror case, moving the arrow up so the bubble extends downward.
      switch (style.getRawAnchor()) {
      case Callout.ANCHOR_POSITION_RIGHT_MIDDLE:
        if (availableHeight || screenPoint.getY() < mapView.viewHeight / 3) {
          repositioned = applyAnchor(Callout.ANCHOR_POSITION_UPPER_RIGHT_CORNER);
        }
        break;
      case Callout.ANCHOR_POSITION_LOWER_RIGHT_CORNER:
        if (availableHeight || screenPoint.getY() < mapView.viewHeight * 2 / 3) {
          repositioned = applyAnchor(Callout.ANCHOR_POSITION_RIGHT_MIDDLE);
        }
        break;
      case Callout.ANCHOR_POSITION_LOWER_MIDDLE:
        if (availableHeight || screenPoint.getY() < mapView.viewHeight / 2) {
          repositioned = applyAnchor(Callout.ANCHOR_POSITION_UPPER_MIDDLE);
        }
        break;
      case Callout.ANCHOR_POSITION_LOWER_LEFT_CORNER:
        if (availableHeight || screenPoint.getY() < mapView.viewHeight * 2 / 3) {
          repositioned = applyAnchor(Callout.ANCHOR_POSITION_LEFT_MIDDLE);
        }
        break;
      case Callout.ANCHOR_POSITION_LEFT_MIDDLE:
        if (availableHeight || screenPoint.getY() < mapView.viewHeight / 3) {
          repositioned = applyAnchor(Callout.ANCHOR_POSITION_UPPER_LEFT_CORNER);
        }
        break;
      }
      break;
    }
    case 2: {
      // Left overflow moves the arrow leftward so the bubble extends to the right of the point.
      switch (style.getRawAnchor()) {
      case Callout.ANCHOR_POSITION_UPPER_MIDDLE:
        if (availableWidth || screenPoint.getX() < mapView.viewWidth / 3) {
          repositioned = applyAnchor(Callout.ANCHOR_POSITION_UPPER_LEFT_CORNER);
        }
        break;
      case Callout.ANCHOR_POSITION_UPPER_RIGHT_CORNER:
        if (availableWidth || screenPoint.getX() < mapView.viewWidth * 2 / 3) {
          repositioned = applyAnchor(Callout.ANCHOR_POSITION_UPPER_MIDDLE);
        }
        break;
      case Callout.ANCHOR_POSITION_RIGHT_MIDDLE:
        if (availableWidth || screenPoint.getX() < mapView.viewWidth / 2) {
          repositioned = applyAnchor(Callout.ANCHOR_POSITION_LEFT_MIDDLE);
        }
        break;
      case Callout.ANCHOR_POSITION_LOWER_RIGHT_CORNER:
        if (availableWidth || screenPoint.getX() < mapView.viewWidth * 2 / 3) {
          repositioned = applyAnchor(Callout.ANCHOR_POSITION_LOWER_MIDDLE);
        }
        break;
      case Callout.ANCHOR_POSITION_LOWER_MIDDLE:
        if (availableWidth || screenPoint.getX() < mapView.viewWidth / 3) {
          repositioned = applyAnchor(Callout.ANCHOR_POSITION_LOWER_LEFT_CORNER);
        }
        break;
      }
      break;
    }
    case 3: {
      // Right overflow moves the arrow rightward so the bubble extends to the left of the point.
      switch (style.getRawAnchor()) {
      case Callout.ANCHOR_POSITION_UPPER_LEFT_CORNER:
        if (availableWidth || screenPoint.getX() > mapView.viewWidth / 3) {
          repositioned = applyAnchor(Callout.ANCHOR_POSITION_UPPER_MIDDLE);
        }
        break;
      case Callout.ANCHOR_POSITION_UPPER_MIDDLE:
        if (availableWidth || screenPoint.getX() > mapView.viewWidth * 2 / 3) {
          repositioned = applyAnchor(Callout.ANCHOR_POSITION_UPPER_RIGHT_CORNER);
        }
        break;
      case Callout.ANCHOR_POSITION_LOWER_MIDDLE:
        if (availableWidth || screenPoint.getX() > mapView.viewWidth * 2 / 3) {
          repositioned = applyAnchor(Callout.ANCHOR_POSITION_LOWER_RIGHT_CORNER);
        }
        break;
      case Callout.ANCHOR_POSITION_LOWER_LEFT_CORNER:
        if (availableWidth || screenPoint.getX() > mapView.viewWidth / 3) {
          repositioned = applyAnchor(Callout.ANCHOR_POSITION_LOWER_MIDDLE);
        }
        break;
      case Callout.ANCHOR_POSITION_LEFT_MIDDLE:
        if (availableWidth || screenPoint.getX() > mapView.viewWidth / 2) {
          repositioned = applyAnchor(Callout.ANCHOR_POSITION_RIGHT_MIDDLE);
        }
        break;
      }
      break;
    }
    }
    // True only when an anchor was changed; the caller then refreshes.
    return repositioned;
  }

  /**
   * Always true, so each case can assign its result directly.
   */
  private boolean applyAnchor(int anchor) {
    style.setRawAnchor(anchor);
    return true;
  }

  /**
   * AT_MOST lets the content wrap smaller than the space given; with no content nothing is
   * measured.
   */
  private void measureContent(int widthAvailable, int heightAvailable) {
    if (content != null) {
      int widthSpec = MeasureSpec.makeMeasureSpec(widthAvailable, MeasureSpec.AT_MOST);
      int heightSpec = MeasureSpec.makeMeasureSpec(heightAvailable, MeasureSpec.AT_MOST);
      content.measure(widthSpec, heightSpec);
    }
  }

  private void rebuildPath() {
    if (path == null) {
      path = new Path();
    } else {
      path.reset();
    }
    // Content size defaults to 20 px when absent or measured zero, then is clamped to the
    // available space: content measured 900 wide with 654 available gives 654.
    int contentWidth = DEFAULT_WIDTH;
    int contentHeight = DEFAULT_HEIGHT;
    if (content != null) {
      contentWidth = content.getMeasuredWidth() == 0 ? DEFAULT_WIDTH : content.getMeasuredWidth();
      int maxWidthAvailable = availableWidth();
      contentWidth = contentWidth > maxWidthAvailable ? maxWidthAvailable : contentWidth;
      contentHeight = content.getMeasuredHeight() == 0 ? DEFAULT_HEIGHT
          : content.getMeasuredHeight();
      int maxHeightAvailable = availableHeight();
      contentHeight = contentHeight > maxHeightAvailable ? maxHeightAvailable : contentHeight;
    }
    /*
     * Calculate the preferred width and height of the callout.
     */
    int preferredWidth = contentWidth + style.getCornerCurve() * 2;
    int preferredHeight = contentHeight + style.getCornerCurve() * 2;
    /*
     * Build the 8 points (starting at the top left) in clockwise order;
     */
    PointF[] points = new PointF[8];
    // Points are the ends of the four corner arcs: with radius r and size W×H they pair as
    // (0,r)-(r,0), (W-r,0)-(W,r), (W,H-r)-(W-r,H) and (r,H)-(0,H-r).
    points[0] = new PointF(0, style.getCornerCurve());
    points[1] = new PointF(style.getCornerCurve(), 0);
    points[2] = new PointF(preferredWidth - style.getCornerCurve(), 0);
    points[3] = new PointF(preferredWidth, style.getCornerCurve());
    points[4] = new PointF(preferredWidth, preferredHeight - style.getCornerCurve());
    points[5] = new PointF(preferredWidth - style.getCornerCurve(), preferredHeight);
    points[6] = new PointF(style.getCornerCurve(), preferredHeight);
    points[7] = new PointF(0, preferredHeight - style.getCornerCurve());
    path.moveTo(points[0].x, points[0].y);
    // Index i walks the outline: even i is the corner from points[i] to points[i+1] and odd i is a
    // side. The anchor constants 0–7 use the same indices, so the matching corner or side is
    // replaced by an arrow. A raw anchor outside 0–7 draws no arrow and keeps the previous pivot,
    // translation and insets.
    for (int i = 0; i < 8; i++) {
      if (i == style.getRawAnchor()) {
        /*
         * Add an arrow at this location.
         */
        float middleWidth = preferredWidth / 2.0F;
        float middleHeight = preferredHeight / 2.0F;
        switch (style.getRawAnchor()) {
        // Each arrow ends where the replaced segment ends and records its tip as pivot, with
        // strokeWidth terms covering the stroke margin later added to bounds. It also shifts and
        // insets the inner content away from the arrow side.
        case Callout.ANCHOR_POSITION_LEFT_MIDDLE:
          path.lineTo(0, middleHeight + halfCornerCurve);
          path.lineTo(-cornerCurve, middleHeight);
          path.lineTo(0, middleHeight - halfCornerCurve);
          path.lineTo(points[0].x, points[0].y);
          pivot = new PointF(0, middleHeight + strokeWidth);
          contentLayer.setInnerTranslation(cornerCurve, 0);
          contentLayer.setInsets(cornerCurve, 0);
          break;
        case Callout.ANCHOR_POSITION_UPPER_MIDDLE:
          path.lineTo(middleWidth - halfCornerCurve, 0);
          path.lineTo(middleWidth, -cornerCurve);
          path.lineTo(middleWidth + halfCornerCurve, 0);
          path.lineTo(points[2].x, points[2].y);
          pivot = new PointF(middleWidth + strokeWidth, 0);
          contentLayer.setInnerTranslation(0, cornerCurve);
          contentLayer.setInsets(0, cornerCurve);
          break;
        case Callout.ANCHOR_POSITION_UPPER_LEFT_CORNER:
          path.lineTo(-halfCornerCurve, -halfCornerCurve);
          path.lineTo(points[1].x, points[1].y);
          pivot = new PointF(0, 0);
          contentLayer.setInnerTranslation(halfCornerCurve, halfCornerCurve);
          contentLayer.setInsets(halfCornerCurve, halfCornerCurve);
          break;
        case Callout.ANCHOR_POSITION_UPPER_RIGHT_CORNER:
          path.lineTo(preferredWidth + halfCornerCurve, -halfCornerCurve);
          path.lineTo(points[3].x, points[3].y);
          pivot = new PointF(preferredWidth + halfCornerCurve + strokeWidth * 2, 0);
          contentLayer.setInnerTranslation(0, halfCornerCurve);
          contentLayer.setInsets(halfCornerCurve, halfCornerCurve);
          break;
        case Callout.ANCHOR_POSITION_RIGHT_MIDDLE:
          path.lineTo(preferredWidth, middleHeight - halfCornerCurve);
          path.lineTo(preferredWidth + cornerCurve, middleHeight);
          path.lineTo(preferredWidth, middleHeight + halfCornerCurve);
          path.lineTo(points[4].x, points[4].y);
          pivot = new PointF(preferredWidth + cornerCurve + strokeWidth * 2,
              middleHeight + strokeWidth);
          contentLayer.setInnerTranslation(0, 0);
          contentLayer.setInsets(cornerCurve, 0);
          break;
        case Callout.ANCHOR_POSITION_LOWER_RIGHT_CORNER:
          path.lineTo(preferredWidth + halfCornerCurve, preferredHeight + halfCornerCurve);
          path.lineTo(points[5].x, points[5].y);
          pivot = new PointF(preferredWidth + halfCornerCurve + strokeWidth * 2,
              preferredHeight + halfCornerCurve + strokeWidth * 2);
          contentLayer.setInnerTranslation(0, 0);
          contentLayer.setInsets(halfCornerCurve, halfCornerCurve);
          break;
        case Callout.ANCHOR_POSITION_LOWER_MIDDLE:
          path.lineTo(middleWidth + halfCornerCurve, preferredHeight);
          path.lineTo(middleWidth, preferredHeight + cornerCurve);
          path.lineTo(middleWidth - halfCornerCurve, preferredHeight);
          path.lineTo(points[6].x, points[6].y);
          pivot = new PointF(middleWidth + strokeWidth, preferredHeight + cornerCurve
              + strokeWidth * 2);
          contentLayer.setInnerTranslation(0, 0);
          contentLayer.setInsets(0, cornerCurve);
          break;
        case Callout.ANCHOR_POSITION_LOWER_LEFT_CORNER:
          path.lineTo(-halfCornerCurve, preferredHeight + halfCornerCurve);
          path.lineTo(points[7].x, points[7].y);
          pivot = new PointF(0, preferredHeight + halfCornerCurve + strokeWidth * 2);
          contentLayer.setInnerTranslation(halfCornerCurve, 0);
          contentLayer.setInsets(halfCornerCurve, halfCornerCurve);
          break;
        }
      } else {
        // For i == 7 nothing is drawn here; the left side from points[7] back to points[0] comes
        // from path.close().
        if (i < 7) {
          /*
           * Add a side.
           */
          if (i % 2 != 0) {
            path.lineTo(points[i + 1].x, points[i + 1].y);
          } else {
            /*
             * Draw a corner.
             */
            float top = Math.min(points[i].y, points[i + 1].y);
            float bottom = Math.max(points[i].y, points[i + 1].y);
            float left = Math.min(points[i].x, points[i + 1].x);
            float right = Math.max(points[i].x, points[i + 1].x);
            float startAngle = 0;
            switch (i) {
            case 0:
              startAngle = -180;
              right += right - left;
              bottom += bottom - top;
              break;
            case 2:
              startAngle = -90;
              left -= right - left;
              bottom += bottom - top;
              break;
            case 4:
              startAngle = 0;
              left -= right - left;
              top -= bottom - top;
              break;
            case 6:
              startAngle = 90;
              right += right - left;
              top -= bottom - top;
              break;
            }
            path.arcTo(new RectF(left, top, right, bottom), startAngle, 90);
          }
        }
      }
    }
    /*
     * Close path and set the local bounds of the callout.
     */
    path.close();
    // Bounds grow by the stroke width so the stroke's outer half is not clipped, and the path is
    // then shifted so these bounds start at the origin.
    path.computeBounds(bounds, true);
    bounds.inset(-strokeWidth, -strokeWidth);
    path.offset(-bounds.left, -bounds.top);
    PathShape pathShape = new PathShape(path, bounds.width(), bounds.height());
    // A new drawable is made on each rebuild, picking up the style's current background color,
    // alpha and frame color.
    BubbleDrawable dr = new BubbleDrawable(this, pathShape);
    dr.getPaint().setColor(style.getBackgroundColor());
    dr.getPaint().setAlpha(style.getBackgroundAlpha());
    dr.getPaint().setStrokeWidth(strokeWidth);
    dr.setStrokeColor(style.getFrameColor());
    contentLayer.setBackgroundDrawable(dr);
  }

  /**
   * Before this view has a width, the display width is used. A margin of style radius plus stroke
   * plus two arrow sizes comes off each side: radius 24, stroke 1 and arrow 24 give 73 px, so 1080
   * becomes 934. A positive style maximum reduced by the same margin wins when smaller, so 800
   * gives 654.
   */
  private int availableWidth() {
    int thisWidth = getWidth();
    if (thisWidth == 0) {
      thisWidth = getDisplayMetrics().widthPixels;
    }
    thisWidth = thisWidth - (style.getCornerCurve() + strokeWidth + (cornerCurve * 2)) * 2;
    int maxWidth = style.getMaxWidth() - (style.getCornerCurve() + strokeWidth + (cornerCurve * 2))
        * 2;
    return maxWidth > 0 && maxWidth < thisWidth ? maxWidth : thisWidth;
  }

  /**
   * Same rule as availableWidth, applied vertically.
   */
  private int availableHeight() {
    int thisHeight = getHeight();
    if (thisHeight == 0) {
      thisHeight = getDisplayMetrics().heightPixels;
    }
    thisHeight = thisHeight - (style.getCornerCurve() + strokeWidth + (cornerCurve * 2)) * 2;
    int maxHeight = style.getMaxHeight() - (style.getCornerCurve() + strokeWidth + (cornerCurve * 2))
        * 2;
    return maxHeight > 0 && maxHeight < thisHeight ? maxHeight : thisHeight;
  }

  private DisplayMetrics getDisplayMetrics() {
    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(displayMetrics);
    return displayMetrics;
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  private void applyLayoutDirection() {
    // On API 17 and later the content follows the locale's layout direction.
    if (content != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
      content.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
    }
  }

  public void setStyleRes(int resourceId) {
    if (resourceId != UNSET) {
      XmlResourceParser xrp = getContext().getResources().getXml(resourceId);
      try {
        // Advances to the first start tag named calloutViewStyle. Parser errors are only printed,
        // and the attributes are then read from wherever the parser stopped.
        while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT
            && (xrp.getEventType() != XmlResourceParser.START_TAG
            || !xrp.getName().equals("calloutViewStyle"))) {
          xrp.next();
        }
      } catch (XmlPullParserException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      // The attribute set reads from the parser, so the style must be built before the parser is
      // closed.
      AttributeSet attributeSet = Xml.asAttributeSet(xrp);
      setStyle(new CalloutStyle(getContext(), attributeSet));
      xrp.close();
    } else {
      setStyle(new CalloutStyle(getContext()));
    }
  }

  void setOffset(int offsetX, int offsetY) {
    offset = new Point(offsetX, offsetY);
  }

  public void applyStyleAttributes(AttributeSet attributeSet) {
    setStyle(new CalloutStyle(getContext(), attributeSet));
  }

  /**
   * The field changes now, but the view is placed in the content layer only when the handler
   * processes message 0.
   */
  public void setContent(View content) {
    this.content = content;
    applyLayoutDirection();
    // message 0: place the content view on the UI thread
    Message message = handler.obtainMessage(0);
    message.obj = content;
    message.sendToTarget();
  }

  public void setStyle(CalloutStyle style) {
    // A null style keeps the current one but still triggers a refresh.
    if (style != null) {
      this.style = style;
    }
    refresh();
  }

  public void showAtPoint(Point mapPoint) {
    showAnchored(mapPoint, content, false);
  }

  public void showAnchored(Point mapPoint, View content, boolean ignoreIfNotIdle) {
    // A null point leaves all state untouched.
    if (mapPoint == null) {
      return;
    }
    setCoordinates(mapPoint);
    this.content = content;
    applyLayoutDirection();
    // Passing true skips the idle check. animatingShow is set before the show message is queued so
    // isShowing reports true at once. Messages run in order, so visibility (1) is applied before
    // the content placement (0) posted by setContent, while updatePosition runs immediately with
    // the current path.
    if (ignoreIfNotIdle || mapView.isIdle()) {
      animatingShow = true;
      handler.sendEmptyMessage(MODE_SHOW);
      setContent(content);
      updatePosition();
    }
  }

  boolean updatePosition() {
    boolean updated = false;
    // Anchor switching applies only with a floating style anchor, a loaded map and a projected
    // point; a missing path is built first so bounds are not empty.
    if (mapView.isLoaded() && screenPoint != null && style.getAnchor() == Callout.ANCHOR_POSITION_FLOATING) {
      if (path == null) {
        rebuildPath();
      }
      // Box relative to the screen point for the current raw anchor. Example: x 1000 in a view
      // 1080 wide, with UPPER_MIDDLE and width 400, gives right 200 and overflows. Since 400 ≤
      // 540, the anchor becomes UPPER_RIGHT_CORNER.
      Rect newBounds = computeBounds();
      if (screenPoint.getX() + newBounds.right > mapView.viewWidth) {
        /*
         * Attempt to change to another anchor point.
         */
        updated = flipIfOverflow(3, newBounds);
      } else if (screenPoint.getX() + newBounds.left < 0) {
        updated = flipIfOverflow(2, newBounds);
      }
      // The vertical check uses newBounds from before any horizontal flip, while switching on the
      // possibly changed anchor. flipIfOverflow is called before the OR, so it runs even when
      // updated is already true.
      if (screenPoint.getY() + newBounds.bottom > mapView.viewHeight) {
        /*
         * Attempt to change to another anchor point.
         */
        updated = flipIfOverflow(0, newBounds) || updated;
      } else if (screenPoint.getY() + newBounds.top < 0) {
        updated = flipIfOverflow(1, newBounds) || updated;
      }
      if (updated) {
        refresh();
      }
    }
    return updated;
  }

  Rect computeBounds() {
    // Anchors outside the eight cases give an empty rect, so no overflow is found. Integer
    // division halves widths: width 401 gives -200 to 200.
    Rect newBounds = new Rect();
    switch (style.getRawAnchor()) {
    case Callout.ANCHOR_POSITION_UPPER_LEFT_CORNER:
      newBounds = new Rect(0, 0, (int) bounds.width(), (int) bounds.height());
      break;
    case Callout.ANCHOR_POSITION_UPPER_MIDDLE:
      newBounds = new Rect(-(int) bounds.width() / 2, 0, (int) bounds.width() / 2,
          (int) bounds.height());
      break;
    case Callout.ANCHOR_POSITION_UPPER_RIGHT_CORNER:
      newBounds = new Rect(-(int) bounds.width(), 0, 0, (int) bounds.height());
      break;
    case Callout.ANCHOR_POSITION_RIGHT_MIDDLE:
      newBounds = new Rect(-(int) bounds.width(), -(int) bounds.height() / 2, 0,
          (int) (bounds.height() / 2f));
      break;
    case Callout.ANCHOR_POSITION_LOWER_RIGHT_CORNER:
      newBounds = new Rect(-(int) bounds.width(), (int) -bounds.height(), 0, 0);
      break;
    case Callout.ANCHOR_POSITION_LOWER_MIDDLE:
      newBounds = new Rect(-(int) bounds.width() / 2, (int) -bounds.height(),
          (int) bounds.width() / 2, 0);
      break;
    case Callout.ANCHOR_POSITION_LOWER_LEFT_CORNER:
      newBounds = new Rect(0, (int) -bounds.height(), (int) bounds.width(), 0);
      break;
    case Callout.ANCHOR_POSITION_LEFT_MIDDLE:
      newBounds = new Rect(0, -(int) bounds.height() / 2, (int) bounds.width(),
          (int) (bounds.height() / 2f));
      break;
    }
    return newBounds;
  }

  void setOffsetDp(int offsetX, int offsetY) {
    // Converts dp to px, rounding half away from zero: 10 dp at density 1.5 gives 15.5, stored as
    // 15, and -3 dp gives -5.
    setOffset((int) (offsetX * density + Integer.signum(offsetX) * 0.5),
        (int) (offsetY * density + Integer.signum(offsetY) * 0.5));
  }

  void setContentAndLayout(View content) {
    // A null view keeps the current content; a new one resets the cached size to UNSET so the next
    // onMeasure remeasures it.
    if (content != null) {
      contentLayer.setInnerContent(content);
      lastWidth = -1;
      lastHeight = -1;
    }
    invalidateAll();
  }

  void moveTo(Point mapPoint) {
    setCoordinates(mapPoint);
    refresh();
  }

  public void showAnimated(Point mapPoint, View view, boolean ignoreIfNotLoaded) {
    // Nothing happens before the map loads. Content is measured and the path rebuilt immediately
    // so pivot matches the anchor before the 0-to-1 scale starts around it.
    if (!mapView.isLoaded()) {
      return;
    }
    showAnchored(mapPoint, view, ignoreIfNotLoaded);
    measureContent(availableWidth(), availableHeight());
    rebuildPath();
    ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, pivot.x, pivot.y);
    scaleAnimation.setDuration(ANIMATION_DURATION_MS);
    startAnimation(scaleAnimation);
  }

  public Point getCoordinates() {
    // mapPoint is null until coordinates are first set, so setCoordinates or a show must come
    // first.
    return mapPoint.copy();
  }

  public void setCoordinates(Point mapPoint) {
    this.mapPoint = mapPoint.copy();
    // The screen position is fixed at this moment; it follows the map only through
    // updateScreenPoint.
    this.screenPoint = mapView.toScreenPoint(mapPoint);
  }

  int[] getOffsetPx() {
    return new int[]{(int) offset.getX(), (int) offset.getY()};
  }

  @Override
  public void draw(Canvas canvas) {
    // Re-projects a point whose earlier projection was missing. Drawing happens only while shown,
    // projected and loaded, and bringToFront keeps the bubble above its siblings.
    if (screenPoint == null && mapPoint != null && mapView.isLoaded()) {
      setCoordinates(mapPoint);
    }
    if (isShown() && screenPoint != null && mapView.isLoaded()) {
      bringToFront();
      super.draw(canvas);
    }
  }

  int[] getOffsetDp() {
    double offsetXdp = (offset.getX() / density);
    double offsetYdp = (offset.getY() / density);
    // Rounding uses the sign of the truncated dp value: 3 px at density 2 is 1.5 dp and gives 2,
    // but 1 px is 0.5 dp, truncates to 0 and gives 0.
    return new int[]{(int) (offsetXdp + Integer.signum((int) offsetXdp) * 0.5),
        (int) (offsetYdp + Integer.signum((int) offsetYdp) * 0.5)};
  }

  public void show() {
    showAtPoint(mapPoint);
  }

  void refreshContent() {
    // Repeats whichever kind of show was last used, passing true so the idle check is skipped.
    if (owner.animatedShowing) {
      showAnimated(mapPoint, content, true);
    } else {
      showAnchored(mapPoint, content, true);
    }
  }

  public void hide() {
    // Only a visible callout is hidden; refresh then posts the content message, whose handling
    // relays out and redraws the map.
    if (getVisibility() == View.VISIBLE) {
      setVisibility(View.GONE);
      refresh();
    }
  }

  public void animatedHide() {
    if (!mapView.isLoaded()) {
      return;
    }
    // Shrinks from full size to zero around the arrow tip; AnimationEndListener calls hide when it
    // ends, so the view becomes GONE only after the animation.
    ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, pivot.x, pivot.y);
    scaleAnimation.setDuration(ANIMATION_DURATION_MS);
    startAnimation(scaleAnimation);
    scaleAnimation.setAnimationListener(new AnimationEndListener(this));
  }

  public CalloutStyle getStyle() {
    return style;
  }

  protected void updateScreenPoint() {
    // Only a point already projected is re-projected; the layout request lets onLayout move the
    // bubble.
    if (mapView.isLoaded() && screenPoint != null) {
      screenPoint = mapView.toScreenPoint(mapPoint);
    }
    requestLayout();
  }

  public boolean isShowing() {
    boolean shown = false;
    // Between a show request and the handler's show message the view is not yet VISIBLE, so
    // animatingShow stands in for isShown.
    if (animatingShow) {
      shown = true;
    } else {
      shown = isShown();
    }
    return shown;
  }

  public void refresh() {
    // Reposts the current content, which reruns setContentAndLayout and invalidateAll on the
    // handler.
    setContent(content);
  }

  void invalidateAll() {
    mapView.requestLayout();
    mapView.invalidate();
    requestLayout();
    invalidate((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    if (screenPoint == null && mapPoint != null && mapView.isLoaded()) {
      setCoordinates(mapPoint);
    }
    // With no projection the view is laid out normally, at the position the parent gives.
    if (screenPoint == null) {
      super.onLayout(changed, left, top, right, bottom);
      return;
    }
    // The arrow tip lands on the screen point minus the offset: screen (500,300), pivot (12,0) and
    // offset (0,20) give (488,280).
    int left1 = ((int) (screenPoint.getX() - pivot.x - offset.getX()));
    int top1 = ((int) (screenPoint.getY() - pivot.y - offset.getY()));
    offsetLeftAndRight(left1);
    offsetTopAndBottom(top1);
    super.onLayout(true, left1, top1, left1 + right, top1 + bottom);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Inner padding is the style radius plus the stroke, so content stays inside the stroked
    // corners.
    int padding = style.getCornerCurve() + strokeWidth;
    contentLayer.setInnerPadding(padding);
    // The path is rebuilt on every measure, from the content's previous measurement.
    rebuildPath();
    int thisWidth = availableWidth();
    int thisHeight = availableHeight();
    // Content is remeasured only when the available space changed. Message 2 then asks for another
    // layout pass, whose rebuildPath uses the fresh measurement.
    if (thisWidth != lastWidth || thisHeight != lastHeight) {
      measureContent(thisWidth, thisHeight);
      lastWidth = thisWidth;
      lastHeight = thisHeight;
      // message 2: relayout and redraw
      handler.sendEmptyMessage(2);
    }
    // The content layer takes the outline's size, or the available size while bounds are still
    // empty.
    thisWidth = (int) (bounds.width() == 0 ? thisWidth : bounds.width());
    thisHeight = (int) (bounds.height() == 0 ? thisHeight : bounds.height());
    contentLayer.setMeasuredSize(thisWidth, thisHeight);
  }
}

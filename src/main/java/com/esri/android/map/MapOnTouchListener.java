package com.esri.android.map;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns the touches on a MapView into map navigation: drag pans, fling pans on, double tap zooms
 * in (and, with one-finger zoom, double tap and drag zooms), two-finger tap zooms out, pinch zooms
 * (and rotates), single tap and long press go to the MapView's listeners.
 */
class MapOnTouchListener implements View.OnTouchListener, GestureDetector.OnGestureListener,
    GestureDetector.OnDoubleTapListener {

  /** Width of the border in which the magnifier pans the map, in pixels. */
  private static final int MAGNIFIER_EDGE = 40;
  /** How far the map moves per move event while the magnifier is in the border, in pixels. */
  private static final int MAGNIFIER_STEP = 10;

  private final MapView view;
  private final GestureDetector detector;
  private final int touchSlop;

  private boolean panning = false;
  private float panStartX, panStartY, panLastX, panLastY;

  private boolean pinching = false;
  /** Set once a pinch ended, so the fingers left on the screen do not pan until all are up. */
  private boolean pinchDone = false;
  private float pinchStartDistance, pinchLastDistance;
  private double pinchLastAngle;
  private long pinchStartTime;
  private boolean pinchMoved = false;

  private boolean doubleTapDown = false;
  private boolean doubleTapDragged = false;
  private float doubleTapY;

  private boolean magnifying = false;
  private boolean draggingCallout = false;

  MapOnTouchListener(Context context, MapView view) {
    this.view = view;
    this.detector = new GestureDetector(context, this);
    this.detector.setOnDoubleTapListener(this);
    this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if (view.isRecycled())
      return false;

    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      view.setSurfaceActive(true);
      panning = false;
      pinchDone = false;
      doubleTapDown = false;
      doubleTapDragged = false;
    }

    // The detector sees every event (a second finger cancels its pending taps and long press);
    // its callbacks are ignored while two fingers pinch.
    detector.onTouchEvent(event);

    switch (event.getActionMasked()) {
    case MotionEvent.ACTION_POINTER_DOWN:
      if (event.getPointerCount() == 2 && !magnifying && !draggingCallout) {
        endPan(event.getX(), event.getY());
        pinching = true;
        pinchMoved = false;
        pinchStartTime = event.getEventTime();
        pinchStartDistance = distance(event);
        pinchLastDistance = pinchStartDistance;
        pinchLastAngle = angle(event);
        view.pinchStart(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
      }
      return true;
    case MotionEvent.ACTION_MOVE:
      if (pinching && event.getPointerCount() >= 2) {
        float d = distance(event);
        double a = angle(event);
        if (Math.abs(d - pinchStartDistance) > touchSlop)
          pinchMoved = true;
        if (pinchLastDistance > 0 && d > 0) {
          view.pinchMove(event.getX(0), event.getY(0), event.getX(1), event.getY(1), d
              / pinchLastDistance, a - pinchLastAngle, true);
        }
        pinchLastDistance = d;
        pinchLastAngle = a;
        return true;
      }
      if (magnifying) {
        moveMagnifier(event);
        return true;
      }
      if (draggingCallout) {
        CalloutPopupWindow.onDragPointerMove(view, event);
        return true;
      }
      if (pinchDone)
        return true;
      break;
    case MotionEvent.ACTION_POINTER_UP:
      if (pinching) {
        float d = distance(event);
        float ratio = pinchStartDistance > 0 ? d / pinchStartDistance : 1f;
        view.pinchEnd(event.getX(0), event.getY(0), event.getX(1), event.getY(1), ratio);
        // A short touch of two fingers that did not move is a two-finger tap.
        if (!pinchMoved
            && event.getEventTime() - pinchStartTime < ViewConfiguration.getTapTimeout() * 2) {
          view.zoomOutAt((event.getX(0) + event.getX(1)) / 2,
              (event.getY(0) + event.getY(1)) / 2, true);
        }
        pinching = false;
        pinchDone = true;
      }
      return true;
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      if (magnifying) {
        view.hideMagnifier();
        magnifying = false;
      }
      if (draggingCallout) {
        CalloutPopupWindow.onDragPointerUp(view, event);
        draggingCallout = false;
      }
      if (pinching) {
        view.pinchEnd(event.getX(0), event.getY(0), event.getX(0), event.getY(0), 1f);
        pinching = false;
      }
      endPan(event.getX(), event.getY());
      view.setSurfaceActive(false);
      break;
    default:
      break;
    }

    return true;
  }

  /** Whether one-finger gestures are ignored: during a pinch and until all fingers are up. */
  private boolean inPinch() {
    return pinching || pinchDone;
  }

  private void endPan(float x, float y) {
    if (panning) {
      panning = false;
      if (view.panListener != null) {
        view.panListener.prePointerUp(panStartX, panStartY, x, y);
        view.panListener.postPointerUp(panStartX, panStartY, x, y);
      }
    }
  }

  private void moveMagnifier(MotionEvent event) {
    float x = event.getX();
    float y = event.getY();
    view.panSurface(x, y);
    if (view.allowMagnifierToPanMap) {
      float dx = x < MAGNIFIER_EDGE ? -MAGNIFIER_STEP
          : (x > view.getWidth() - MAGNIFIER_EDGE ? MAGNIFIER_STEP : 0);
      float dy = y < MAGNIFIER_EDGE ? -MAGNIFIER_STEP
          : (y > view.getHeight() - MAGNIFIER_EDGE ? MAGNIFIER_STEP : 0);
      if (dx != 0 || dy != 0)
        view.panOffset(dx, dy, false);
    }
  }

  private static float distance(MotionEvent event) {
    float dx = event.getX(0) - event.getX(1);
    float dy = event.getY(0) - event.getY(1);
    return (float) Math.sqrt(dx * dx + dy * dy);
  }

  /** The direction from the first to the second finger, in degrees. */
  private static double angle(MotionEvent event) {
    return Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1)
        - event.getX(0)));
  }

  @Override
  public boolean onDown(MotionEvent e) {
    return true;
  }

  @Override
  public void onShowPress(MotionEvent e) {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    if (magnifying || draggingCallout || doubleTapDown || inPinch())
      return false;
    float x = e2.getX();
    float y = e2.getY();
    if (!panning) {
      panning = true;
      panStartX = e1 != null ? e1.getX() : x + distanceX;
      panStartY = e1 != null ? e1.getY() : y + distanceY;
      panLastX = x + distanceX;
      panLastY = y + distanceY;
    }
    view.panMove(panLastX, panLastY, x, y, false);
    panLastX = x;
    panLastY = y;
    return true;
  }

  @Override
  public void onLongPress(MotionEvent e) {
    if (doubleTapDown || inPinch())
      return;
    if (view.longPressListener != null && view.longPressListener.onLongPress(e.getX(), e.getY()))
      return;
    if (CalloutPopupWindow.onLongPress(e)) {
      draggingCallout = true;
    } else if (view.showMagnifierOnLongPress && view.surface != null) {
      magnifying = true;
      view.surface.toggleMagnifier(true);
      view.panSurface(e.getX(), e.getY());
    }
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    if (magnifying || draggingCallout || doubleTapDown || inPinch() || e1 == null)
      return false;
    view.flingMotion(e1, e2, velocityX, velocityY, true);
    // The fling tells the pan listener of the pointer going up itself.
    panning = false;
    return true;
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent e) {
    if (view.singleTapListener != null && !inPinch()) {
      view.singleTapListener.onSingleTap(e.getX(), e.getY());
      return true;
    }
    return false;
  }

  @Override
  public boolean onDoubleTap(MotionEvent e) {
    if (inPinch())
      return false;
    doubleTapDown = true;
    doubleTapDragged = false;
    doubleTapY = e.getY();
    return true;
  }

  /**
   * With one-finger zoom, dragging after the second tap zooms about the centre: down zooms in,
   * up zooms out. A second tap without a drag zooms in at the tap.
   */
  @Override
  public boolean onDoubleTapEvent(MotionEvent e) {
    switch (e.getActionMasked()) {
    case MotionEvent.ACTION_MOVE:
      if (doubleTapDown && view.isAllowOneFingerZoom()) {
        float dy = e.getY() - doubleTapY;
        if (doubleTapDragged || Math.abs(dy) > touchSlop) {
          doubleTapDragged = true;
          int height = view.getHeight() > 0 ? view.getHeight() : 1;
          view.zoomAtCenter((float) Math.pow(2, 4.0 * dy / height));
          doubleTapY = e.getY();
        }
      }
      return true;
    case MotionEvent.ACTION_UP:
      if (doubleTapDown && !doubleTapDragged)
        view.zoomInAt(e.getX(), e.getY(), true);
      doubleTapDown = false;
      doubleTapDragged = false;
      return true;
    case MotionEvent.ACTION_CANCEL:
      doubleTapDown = false;
      doubleTapDragged = false;
      return true;
    default:
      return true;
    }
  }
}

/*
 * Stand-in for an outside chart library: the popup charts use a chart library that no served
 * package provides under these (obfuscated) names. This plain stand-in has only the members the
 * callers use, and draws the chart's series plainly onto the canvas the caller renders.
 */
package org.a.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view that shows a chart at its own size, and hands its touches to a gesture detector.
 */
public class a_2 extends View {

  /** The chart shown. */
  public final org.a.a.c.d a;

  private final Paint paint = new Paint();
  private GestureDetector gestureDetector;

  public a_2(Context context, org.a.a.c.d chart) {
    super(context);
    this.a = chart;
  }

  public void setGestureDetector(GestureDetector detector) {
    this.gestureDetector = detector;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    a.a(canvas, 0, 0, getWidth(), getHeight(), paint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (gestureDetector != null && gestureDetector.onTouchEvent(event))
      return true;
    return super.onTouchEvent(event);
  }
}

package com.esri.android.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * Background drawable use by the callout bubble.
 */
class BubbleDrawable extends ShapeDrawable {
  final CalloutView owner;
  int strokeColor = 0;

  /**
   * Creates a new background drawable.
   * @param shape The shape of the drawable.
   */
  public BubbleDrawable(CalloutView owner, Shape shape) {
    super(shape);
    this.owner = owner;
  }

  /**
   * Sets the stroke color for the frame.
   */
  public void setStrokeColor(int color) {
    strokeColor = color;
  }

  @Override
  protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
    // Fill and stroke share one paint. A stroke color of 0 reuses the fill color. The fill color
    // is restored afterwards so the next draw starts from it.
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.FILL);
    shape.draw(canvas, paint);
    int color = paint.getColor();
    paint.setColor(strokeColor == 0 ? paint.getColor() : strokeColor);
    paint.setStyle(Paint.Style.STROKE);
    shape.draw(canvas, paint);
    paint.setColor(color);
  }
}

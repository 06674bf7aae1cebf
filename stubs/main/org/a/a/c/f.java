/*
 * Stand-in for an outside chart library: the popup charts use a chart library that no served
 * package provides under these (obfuscated) names. This plain stand-in has only the members the
 * callers use, and draws the chart's series plainly onto the canvas the caller renders.
 */
package org.a.a.c;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * A pie chart: one slice per value, slice i in the colour of renderer i.
 */
public class f extends d {
  private static final long serialVersionUID = 1L;

  private final org.a.a.d.c dataset;
  private final org.a.a.e.c renderer;

  public f(org.a.a.d.c dataset, org.a.a.e.c renderer) {
    this.dataset = dataset;
    this.renderer = renderer;
  }

  /** @return the values of the slices. */
  public org.a.a.d.c a() {
    return dataset;
  }

  /** @return how the chart is drawn. */
  public org.a.a.e.c b() {
    return renderer;
  }

  @Override
  public void a(Canvas canvas, int x, int y, int width, int height, Paint paint) {
    clearHitAreas();
    org.a.a.e.c r = renderer;
    int[] m = r.U != null && r.U.length == 4 ? r.U : new int[] { 20, 30, 10, 20 };
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(r.w);
    canvas.drawRect(x, y, x + width, y + height, paint);

    float legendHeight = r.K ? r.J * 2 * Math.max(dataset.a(), 1) : 0;
    float left = x + m[1], top = y + m[0];
    float right = x + width - m[3], bottom = y + height - m[2] - legendHeight;
    float diameter = Math.min(right - left, bottom - top);
    if (diameter <= 0)
      return;
    float cx = (left + right) / 2, cy = (top + bottom) / 2;
    RectF oval = new RectF(cx - diameter / 2, cy - diameter / 2, cx + diameter / 2, cy
        + diameter / 2);

    double total = 0;
    for (int i = 0; i < dataset.a(); i++)
      total += Math.max(dataset.a(i), 0);
    paint.setTypeface(r.getTypeface());
    paint.setTextSize(r.J);
    float start = 0;
    for (int i = 0; i < dataset.a(); i++) {
      double value = Math.max(dataset.a(i), 0);
      float sweep = total > 0 ? (float) (360 * value / total) : 0;
      org.a.a.e.d sr = i < r.g() ? r.a(i) : null;
      Path slice = new Path();
      slice.moveTo(cx, cy);
      slice.arcTo(oval, start, sweep);
      slice.close();
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(sr == null ? r.I : sr.a);
      canvas.drawPath(slice, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(sr == null ? r.I : sr.b);
      canvas.drawPath(slice, paint);
      addHitArea(slice, new org.a.a.d.d(dataset.getLabel(i), dataset.a(i),
          total > 0 ? value / total : Double.NaN));
      start += sweep;
    }

    if (r.K) {
      paint.setStyle(Paint.Style.FILL);
      paint.setTextAlign(Paint.Align.LEFT);
      float ly = bottom + r.J * 2;
      for (int i = 0; i < dataset.a(); i++) {
        org.a.a.e.d sr = i < r.g() ? r.a(i) : null;
        paint.setColor(sr == null ? r.I : sr.a);
        canvas.drawRect(left, ly - r.J, left + r.J, ly, paint);
        paint.setColor(r.I);
        canvas.drawText(dataset.getLabel(i) + " " + org.a.a.c.i.formatValue(dataset.a(i)), left + r.J
            * 1.5f, ly, paint);
        ly += r.J * 2;
      }
    }
  }
}

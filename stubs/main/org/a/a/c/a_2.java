/*
 * Stand-in for an outside chart library: the popup charts use a chart library that no served
 * package provides under these (obfuscated) names. This plain stand-in has only the members the
 * callers use, and draws the chart's series plainly onto the canvas the caller renders.
 */
package org.a.a.c;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A bar chart: each value of a series is a bar from zero, the series side by side (DEFAULT).
 * Bar i of a series takes the colour of renderer i when the series has one value per renderer
 * (one colour per field), else the series' renderer colour.
 */
public class a_2 extends i {
  private static final long serialVersionUID = 1L;

  public a_2(org.a.a.d.e dataset, org.a.a.e.a_2 renderer, b type) {
    super(dataset, renderer);
  }

  @Override
  protected void drawSeries(Canvas canvas, Paint paint) {
    org.a.a.d.e dataset = f();
    org.a.a.e.a_2 r = e();
    int seriesCount = Math.max(dataset.count(), 1);
    // one unit of x holds the bars of all series, less the spacing
    float slot = xLength(1) / (float) (1 + Math.max(r.v, 0));
    float barWidth = slot / seriesCount;
    boolean vertical = r.l == org.a.a.e.b.VERTICAL;
    for (int s = 0; s < dataset.count(); s++) {
      org.a.a.d.f series = dataset.get(s);
      for (int p = 0; p < series.count(); p++) {
        int colorIndex = series.count() == r.g() ? p : s;
        org.a.a.e.d sr = colorIndex < r.g() ? r.a(colorIndex) : null;
        float[] top = toScreen(series.getX(p), series.getY(p));
        float[] base = toScreen(series.getX(p), Math.max(minY, Math.min(0, maxY)));
        float offset = -slot / 2 + barWidth * s;
        Path bar = new Path();
        if (vertical)
          bar.addRect(Math.min(base[0], top[0]), top[1] + offset, Math.max(base[0], top[0]),
              top[1] + offset + barWidth, Path.Direction.CW);
        else
          bar.addRect(top[0] + offset, Math.min(base[1], top[1]), top[0] + offset + barWidth,
              Math.max(base[1], top[1]), Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(sr == null ? r.I : sr.a);
        canvas.drawPath(bar, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(sr == null ? r.I : sr.b);
        canvas.drawPath(bar, paint);
        paint.setStyle(Paint.Style.FILL);
        Object label = r.getTextLabels().get(Double.valueOf(series.getX(p)));
        addHitArea(bar, new org.a.a.d.d(label == null ? series.getTitle() : label
            .toString(), series.getY(p), Double.NaN));
      }
    }
  }
}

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
 * A line chart: each series is a line through its values, with the point markers of its
 * renderer.
 */
public class e extends i {
  private static final long serialVersionUID = 1L;

  public e(org.a.a.d.e dataset, org.a.a.e.a_2 renderer) {
    super(dataset, renderer);
  }

  @Override
  protected void drawSeries(Canvas canvas, Paint paint) {
    org.a.a.d.e dataset = f();
    org.a.a.e.a_2 r = e();
    float size = Math.max(r.z, 1f);
    for (int s = 0; s < dataset.count(); s++) {
      org.a.a.d.f series = dataset.get(s);
      org.a.a.e.d sr = s < r.g() ? r.a(s) : null;
      int color = sr == null ? r.I : sr.a;
      paint.setColor(color);
      paint.setStrokeWidth(2);
      paint.setStyle(Paint.Style.STROKE);
      Path line = new Path();
      for (int p = 0; p < series.count(); p++) {
        float[] pt = toScreen(series.getX(p), series.getY(p));
        if (p == 0)
          line.moveTo(pt[0], pt[1]);
        else
          line.lineTo(pt[0], pt[1]);
      }
      canvas.drawPath(line, paint);

      org.a.a.c.c shape = sr instanceof org.a.a.e.e ? ((org.a.a.e.e) sr).f : null;
      boolean filled = sr instanceof org.a.a.e.e && ((org.a.a.e.e) sr).c_3;
      paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
      for (int p = 0; p < series.count(); p++) {
        float[] pt = toScreen(series.getX(p), series.getY(p));
        Path marker = new Path();
        if (shape == org.a.a.c.c.DIAMOND) {
          marker.moveTo(pt[0], pt[1] - size);
          marker.lineTo(pt[0] + size, pt[1]);
          marker.lineTo(pt[0], pt[1] + size);
          marker.lineTo(pt[0] - size, pt[1]);
          marker.close();
          canvas.drawPath(marker, paint);
        } else {
          marker.addCircle(pt[0], pt[1], size, Path.Direction.CW);
        }
        Object label = r.getTextLabels().get(Double.valueOf(series.getX(p)));
        addHitArea(marker, new org.a.a.d.d(label == null ? series.getTitle() : label
            .toString(), series.getY(p), Double.NaN));
      }
    }
  }
}

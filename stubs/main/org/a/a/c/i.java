/*
 * Stand-in for an outside chart library: the popup charts use a chart library that no served
 * package provides under these (obfuscated) names. This plain stand-in has only the members the
 * callers use, and draws the chart's series plainly onto the canvas the caller renders.
 */
package org.a.a.c;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Iterator;
import java.util.Map;

/**
 * An XY chart: draws the background, the axes and their labels, then its series through
 * drawSeries. The x axis runs across (or, in VERTICAL orientation, down the side).
 */
public abstract class i extends d {
  private static final long serialVersionUID = 1L;

  private final org.a.a.d.e dataset;
  private final org.a.a.e.a_2 renderer;

  /** The plot area and the value ranges of the drawing in progress. */
  protected transient RectF plot;
  protected double minX, maxX, minY, maxY;

  public i(org.a.a.d.e dataset, org.a.a.e.a_2 renderer) {
    this.dataset = dataset;
    this.renderer = renderer;
  }

  /** @return how the chart is drawn. */
  public org.a.a.e.a_2 e() {
    return renderer;
  }

  /** @return the series of the chart. */
  public org.a.a.d.e f() {
    return dataset;
  }

  @Override
  public void a(Canvas canvas, int x, int y, int width, int height, Paint paint) {
    clearHitAreas();
    org.a.a.e.a_2 r = renderer;
    int[] m = r.U != null && r.U.length == 4 ? r.U : new int[] { 20, 30, 10, 20 };
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(r.w);
    canvas.drawRect(x, y, x + width, y + height, paint);

    float legendHeight = r.K ? r.J * 2 : 0;
    plot = new RectF(x + m[1], y + m[0], x + width - m[3], y + height - m[2] - legendHeight);
    if (plot.width() <= 0 || plot.height() <= 0)
      return;
    computeRanges();

    paint.setTypeface(r.getTypeface());
    paint.setTextSize(r.J);
    drawAxes(canvas, paint);
    drawSeries(canvas, paint);
    if (r.K)
      drawLegend(canvas, paint, x + m[1], y + height - m[2]);
  }

  /** Draws the series into the plot area; toScreen places the values. */
  protected abstract void drawSeries(Canvas canvas, Paint paint);

  /** Ranges not set on the renderer are taken from the values. */
  private void computeRanges() {
    double dataMinX = Double.POSITIVE_INFINITY, dataMaxX = Double.NEGATIVE_INFINITY;
    double dataMinY = Double.POSITIVE_INFINITY, dataMaxY = Double.NEGATIVE_INFINITY;
    for (int s = 0; s < dataset.count(); s++) {
      org.a.a.d.f series = dataset.get(s);
      for (int p = 0; p < series.count(); p++) {
        dataMinX = Math.min(dataMinX, series.getX(p));
        dataMaxX = Math.max(dataMaxX, series.getX(p));
        dataMinY = Math.min(dataMinY, series.getY(p));
        dataMaxY = Math.max(dataMaxY, series.getY(p));
      }
    }
    if (Double.isInfinite(dataMinX)) {
      dataMinX = 0;
      dataMaxX = 1;
      dataMinY = 0;
      dataMaxY = 1;
    }
    minX = Double.isNaN(renderer.j) ? dataMinX : renderer.j;
    maxX = Double.isNaN(renderer.getXMax()) ? dataMaxX : renderer.getXMax();
    minY = Double.isNaN(renderer.getYMin()) ? dataMinY : renderer.getYMin();
    maxY = Double.isNaN(renderer.getYMax()) ? dataMaxY : renderer.getYMax();
    if (maxX <= minX)
      maxX = minX + 1;
    if (maxY <= minY)
      maxY = minY + 1;
  }

  private boolean isVertical() {
    return renderer.l == org.a.a.e.b.VERTICAL;
  }

  /** @return the screen point of the value (vx, vy). */
  protected float[] toScreen(double vx, double vy) {
    float fx = (float) ((vx - minX) / (maxX - minX));
    float fy = (float) ((vy - minY) / (maxY - minY));
    if (isVertical())
      return new float[] { plot.left + fy * plot.width(), plot.top + fx * plot.height() };
    return new float[] { plot.left + fx * plot.width(), plot.bottom - fy * plot.height() };
  }

  /** @return the length on screen of dx along the x axis. */
  protected float xLength(double dx) {
    double f = dx / (maxX - minX);
    return (float) (f * (isVertical() ? plot.height() : plot.width()));
  }

  private void drawAxes(Canvas canvas, Paint paint) {
    org.a.a.e.a_2 r = renderer;
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1);
    paint.setColor(r.G);
    float[] origin = toScreen(minX, Math.max(minY, Math.min(0, maxY)));
    if (isVertical()) {
      canvas.drawLine(origin[0], plot.top, origin[0], plot.bottom, paint);
      canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
    } else {
      canvas.drawLine(plot.left, origin[1], plot.right, origin[1], paint);
      canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
    }

    paint.setStyle(Paint.Style.FILL);
    paint.setColor(r.I);
    // y axis: five values from minY to maxY
    paint.setTextAlign(r.S == null ? Paint.Align.CENTER : r.S);
    for (int t = 0; t <= 4; t++) {
      double v = minY + (maxY - minY) * t / 4;
      float[] p = toScreen(minX, v);
      if (r.n) {
        paint.setColor(r.G);
        if (isVertical())
          canvas.drawLine(p[0], plot.top, p[0], plot.bottom, paint);
        else
          canvas.drawLine(plot.left, p[1], plot.right, p[1], paint);
        paint.setColor(r.I);
      }
      String label = formatValue(v);
      if (isVertical())
        canvas.drawText(label, p[0], plot.bottom + r.J + 2, paint);
      else
        canvas.drawText(label, plot.left - 4, p[1] + r.J / 3, paint);
    }
    // x axis: the text labels, and the numbers unless switched off
    paint.setTextAlign(r.R == null ? Paint.Align.CENTER : r.R);
    for (Iterator it = r.getTextLabels().entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      double v = ((Double) entry.getKey()).doubleValue();
      if (v < minX || v > maxX)
        continue;
      drawXLabel(canvas, paint, v, String.valueOf(entry.getValue()));
    }
    if (r.isNumericXLabels() && r.k > 0) {
      for (int t = 0; t <= r.k; t++)
        drawXLabel(canvas, paint, minX + (maxX - minX) * t / r.k, formatValue(minX + (maxX - minX)
            * t / r.k));
    }
  }

  private void drawXLabel(Canvas canvas, Paint paint, double v, String text) {
    float[] p = toScreen(v, minY);
    if (isVertical())
      canvas.drawText(text, plot.left - 4, p[1] + renderer.J / 3, paint);
    else
      canvas.drawText(text, p[0], plot.bottom + renderer.J + 2, paint);
  }

  private void drawLegend(Canvas canvas, Paint paint, float left, float bottom) {
    float xPos = left;
    paint.setTextAlign(Paint.Align.LEFT);
    for (int s = 0; s < dataset.count(); s++) {
      int color = s < renderer.g() ? renderer.a(s).a : renderer.I;
      paint.setColor(color);
      canvas.drawRect(xPos, bottom - renderer.J, xPos + renderer.J, bottom, paint);
      paint.setColor(renderer.I);
      String title = dataset.get(s).getTitle() == null ? "" : dataset.get(s).getTitle();
      canvas.drawText(title, xPos + renderer.J * 1.5f, bottom, paint);
      xPos += renderer.J * 2.5f + paint.measureText(title);
    }
  }

  static String formatValue(double v) {
    if (v == Math.rint(v) && Math.abs(v) < 1e15)
      return String.valueOf((long) v);
    return String.format(java.util.Locale.ENGLISH, "%.1f", Double.valueOf(v));
  }
}

/*
 * Stand-in for an outside chart library: the popup charts use a chart library that no served
 * package provides under these (obfuscated) names. This plain stand-in has only the members the
 * callers use, and draws the chart's series plainly onto the canvas the caller renders.
 */
package org.a.a.e;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.Map;
import java.util.TreeMap;

/**
 * How an XY (bar or line) chart is drawn: orientation, axes, ranges and x text labels.
 */
public class a_2 extends c {
  private static final long serialVersionUID = 1L;

  /** The orientation. */
  public b l = b.HORIZONTAL;

  /** Whether grid lines are drawn. */
  public boolean n = true;

  /** The space between bars, as a fraction of a bar's width. */
  public double v = 0;

  /** The alignment of the x axis labels. */
  public Paint.Align R = Paint.Align.CENTER;

  /** The alignment of the y axis labels. */
  public Paint.Align S = Paint.Align.CENTER;

  /** The colour of the axes. */
  public int G = Color.LTGRAY;

  /** The size of the point markers. */
  public float z = 3f;

  /** The text size of the axis titles. */
  public float e = 12f;

  /** The minimum of the x axis. */
  public double j = Double.NaN;

  /** The number of x axis divisions for numeric labels. */
  public int k = 5;

  private double xMax = Double.NaN;
  private double yMin = Double.NaN;
  private double yMax = Double.NaN;
  private boolean numericXLabels = true;
  private final Map textLabels = new TreeMap();

  /** Adds a text label at x on the x axis. */
  public void a(double x, String text) {
    textLabels.put(Double.valueOf(x), text);
  }

  /** Shows the text labels alone on the x axis, without numbers. */
  public void a() {
    numericXLabels = false;
  }

  /** Sets the maximum of the x axis. */
  public void a(double max) {
    xMax = max;
  }

  /** Sets the minimum of the y axis. */
  public void b(double min) {
    yMin = min;
  }

  /** Sets the maximum of the y axis. */
  public void c(double max) {
    yMax = max;
  }

  public double getXMax() {
    return xMax;
  }

  public double getYMin() {
    return yMin;
  }

  public double getYMax() {
    return yMax;
  }

  public boolean isNumericXLabels() {
    return numericXLabels;
  }

  /** @return the x text labels, by x. */
  public Map getTextLabels() {
    return textLabels;
  }
}

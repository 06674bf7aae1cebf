/*
 * Stand-in for an outside chart library: the popup charts use a chart library that no served
 * package provides under these (obfuscated) names. This plain stand-in has only the members the
 * callers use, and draws the chart's series plainly onto the canvas the caller renders.
 */
package org.a.a.d;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A series of labelled values (the categories of a bar chart, the slices of a pie).
 */
public class c implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String title;
  private final List labels = new ArrayList();
  private final List values = new ArrayList();

  public c(String title) {
    this.title = title;
  }

  /** Adds a value, labelled by its position (1, 2, ...). */
  public void a(double value) {
    a(String.valueOf(values.size() + 1), value);
  }

  /** Adds a labelled value. */
  public void a(String label, double value) {
    labels.add(label);
    values.add(Double.valueOf(value));
  }

  /** @return the number of values. */
  public int a() {
    return values.size();
  }

  /** @return value i. */
  public double a(int i) {
    return ((Double) values.get(i)).doubleValue();
  }

  /** @return the label of value i. */
  public String getLabel(int i) {
    return (String) labels.get(i);
  }

  /** @return the values as an XY series, value i at x = i + 1. */
  public f b() {
    f series = new f(title);
    for (int i = 0; i < values.size(); i++)
      series.a(i + 1, a(i));
    return series;
  }
}

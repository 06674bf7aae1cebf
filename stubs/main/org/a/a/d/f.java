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
 * A series of (x, y) values.
 */
public class f implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String title;
  private final List xs = new ArrayList();
  private final List ys = new ArrayList();

  public f(String title) {
    this.title = title;
  }

  /** Adds the value y at x. */
  public void a(double x, double y) {
    xs.add(Double.valueOf(x));
    ys.add(Double.valueOf(y));
  }

  public String getTitle() {
    return title;
  }

  public int count() {
    return xs.size();
  }

  public double getX(int i) {
    return ((Double) xs.get(i)).doubleValue();
  }

  public double getY(int i) {
    return ((Double) ys.get(i)).doubleValue();
  }
}

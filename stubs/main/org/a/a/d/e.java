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
 * The series of an XY chart.
 */
public class e implements Serializable {
  private static final long serialVersionUID = 1L;

  private final List series = new ArrayList();

  /** Adds a series. */
  public void a(f s) {
    series.add(s);
  }

  public int count() {
    return series.size();
  }

  public f get(int i) {
    return (f) series.get(i);
  }
}

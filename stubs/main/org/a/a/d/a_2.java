/*
 * Stand-in for an outside chart library: the popup charts use a chart library that no served
 * package provides under these (obfuscated) names. This plain stand-in has only the members the
 * callers use, and draws the chart's series plainly onto the canvas the caller renders.
 */
package org.a.a.d;

import java.io.Serializable;

/**
 * What a tap on a drawn chart hit: the series and the point (or slice) within it.
 */
public class a_2 implements Serializable {
  private static final long serialVersionUID = 1L;

  public final int seriesIndex;
  public final int pointIndex;

  public a_2(int seriesIndex, int pointIndex) {
    this.seriesIndex = seriesIndex;
    this.pointIndex = pointIndex;
  }
}

/*
 * Stand-in for an outside chart library: the popup charts use a chart library that no served
 * package provides under these (obfuscated) names. This plain stand-in has only the members the
 * callers use, and draws the chart's series plainly onto the canvas the caller renders.
 */
package org.a.a.d;

/**
 * A hit on a value of a series: its label (b_3), its value (c) and its share of the whole (d,
 * NaN where there is none, as on bars and lines).
 */
public class d extends a_2 {
  private static final long serialVersionUID = 1L;

  public final String b_3;
  public final double c;
  public final double d;

  public d(String label, double value, double fraction) {
    this.b_3 = label;
    this.c = value;
    this.d = fraction;
  }
}

/*
 * Stand-in for an outside chart library: the popup charts use a chart library that no served
 * package provides under these (obfuscated) names. This plain stand-in has only the members the
 * callers use, and draws the chart's series plainly onto the canvas the caller renders.
 */
package org.a.a.e;

/**
 * How one series of a line chart is drawn: its line colour (a), and its point markers.
 */
public class e extends d {
  private static final long serialVersionUID = 1L;

  /** Whether the point markers are filled. */
  public boolean c_3 = false;

  /** The shape of the point markers; none when null. */
  public org.a.a.c.c f = null;
}

/*
 * Stand-in for an outside chart library: the popup charts use a chart library that no served
 * package provides under these (obfuscated) names. This plain stand-in has only the members the
 * callers use, and draws the chart's series plainly onto the canvas the caller renders.
 */
package org.a.a.e;

import android.graphics.Color;

import java.io.Serializable;

/**
 * How one series (or one pie slice) is drawn.
 */
public class d implements Serializable {
  private static final long serialVersionUID = 1L;

  /** The fill colour. */
  public int a = Color.BLUE;

  /** The outline colour. */
  public int b = Color.BLUE;
}

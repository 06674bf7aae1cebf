/*
 * Stand-in for an outside chart library: the popup charts use a chart library that no served
 * package provides under these (obfuscated) names. This plain stand-in has only the members the
 * callers use, and draws the chart's series plainly onto the canvas the caller renders.
 */
package org.a.a.e;

/**
 * The orientation of an XY chart: HORIZONTAL puts the x axis across (upright bars), VERTICAL
 * puts it down the side (bars lying down).
 */
public enum b {
  HORIZONTAL, VERTICAL
}

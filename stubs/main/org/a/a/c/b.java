/*
 * Stand-in for an outside chart library: the popup charts use a chart library that no served
 * package provides under these (obfuscated) names. This plain stand-in has only the members the
 * callers use, and draws the chart's series plainly onto the canvas the caller renders.
 */
package org.a.a.c;

/**
 * How the bars of several series stand: DEFAULT puts them side by side.
 */
public enum b {
  DEFAULT
}

/*
 * Stand-in for an outside chart library: the popup charts use a chart library that no served
 * package provides under these (obfuscated) names. This plain stand-in has only the members the
 * callers use, and draws the chart's series plainly onto the canvas the caller renders.
 */
package org.a.a.d;

import java.io.Serializable;

/**
 * What a tap on a drawn chart hit.
 */
public class a_2 implements Serializable {
  private static final long serialVersionUID = 1L;
}

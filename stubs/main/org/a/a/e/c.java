/*
 * Stand-in for an outside chart library: the popup charts use a chart library that no served
 * package provides under these (obfuscated) names. This plain stand-in has only the members the
 * callers use, and draws the chart's series plainly onto the canvas the caller renders.
 */
package org.a.a.e;

import android.graphics.Color;
import android.graphics.Typeface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * How a chart is drawn: background, margins, labels and one renderer per series or slice.
 */
public class c implements Serializable {
  private static final long serialVersionUID = 1L;

  /** The background colour. */
  public int w = Color.BLACK;

  /** Whether the legend is shown under the chart. */
  public boolean K = true;

  /** The margins around the chart, in pixels: top, left, bottom, right. */
  public int[] U = new int[] { 20, 30, 10, 20 };

  /** The text size of the labels. */
  public float J = 10f;

  /** The colour of the labels. */
  public int I = Color.LTGRAY;

  /** The series renderers, in series order. */
  public final List P = new ArrayList();

  transient Typeface typeface = Typeface.DEFAULT;
  int typefaceStyle = Typeface.NORMAL;

  /** Sets the typeface and style of the labels. */
  public void a(Typeface typeface, int style) {
    this.typeface = typeface == null ? Typeface.DEFAULT : typeface;
    this.typefaceStyle = style;
  }

  /** Adds the renderer of the next series. */
  public void a(d renderer) {
    P.add(renderer);
  }

  /** @return the renderer of series i. */
  public d a(int i) {
    return (d) P.get(i);
  }

  /** @return the number of series renderers. */
  public int g() {
    return P.size();
  }

  /** @return the typeface of the labels, with its style applied. */
  public Typeface getTypeface() {
    return Typeface.create(typeface == null ? Typeface.DEFAULT : typeface, typefaceStyle);
  }
}

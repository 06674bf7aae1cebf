/*
 * Shifts an envelope horizontally by whole world widths into an x range, and tests whether an x
 * range leaves a spatial reference's pannable extent. getWorldWidth decides whether wrapping
 * applies at all.
 */
package com.esri.core.internal.util;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

public class EnvelopeUtil {

  public static SpatialReference WGS84_REFERENCE = SpatialReference
      .create(SpatialReference.WKID_WGS84);
  public static double WGS84_HALF_WIDTH = 180.0;
  public static double WEB_MERCATOR_HALF_WIDTH = 20037508.34;

  /**
   * Web Mercator and WGS84 use fixed widths, and other references use their pannable extent's
   * width. The result is 0 when there is none, and wrapEnvelope then leaves the envelope
   * unchanged.
   */
  static double getWorldWidth(SpatialReference sr) {
    if (sr.isAnyWebMercator()) {
      return 2 * WEB_MERCATOR_HALF_WIDTH;
    } else if (sr.isWGS84()) {
      return 2 * WGS84_HALF_WIDTH;
    } else if (sr.getPannableExtent() != null) {
      return sr.getPannableExtent().getWidth();
    } else {
      return 0.0;
    }
  }

  public static void wrapEnvelope (Envelope env, double min, double max, SpatialReference sr)
  {
    if (getWorldWidth(sr) == 0)
      return;

    // The shift period is 2 * max, which equals max - min only when min == -max.
    double width = 2 * max;
    double envWidth = env.getWidth();
    double envHeight = env.getHeight();
    double halfEnvHeight = envHeight / 2;
    double envCenterX = env.getCenterX();
    double envCenterY = env.getCenterY();
    double halfEnvWidth = envWidth / 2;
    // shift the center by whole world widths until it lies within [min, max]
    if (envCenterX > max)
    {
      // With center 200, min -180 and max 180: delta is 20, ceil(20 / 360) is 1, and the shift is
      // 360, so the center becomes -160.
      double delta = Math.abs(envCenterX - max);
      delta = Math.ceil(delta / width);
      delta *= width;
      envCenterX -= delta;
    }
    else if (envCenterX < min)
    {
      double delta = Math.abs(envCenterX - min);
      delta = Math.ceil(delta / width);
      delta *= width;
      envCenterX += delta;
    }

    // Width and height are kept; the envelope is only moved.
    env.setCoords(
        envCenterX - halfEnvWidth, envCenterY - halfEnvHeight,
        envCenterX + halfEnvWidth, envCenterY + halfEnvHeight);
  }

  public static boolean isOutsideExtent(double xmin, double xmax, SpatialReference sr)
  {
    if (sr == null)
      return false;

    Envelope ext = sr.getPannableExtent();
    if (ext == null)
      return false;
    double extXMin = ext.getXMin();
    double extXMax = ext.getXMax();
    // True if either edge passes the extent. A null reference or missing extent gives false.
    return (xmin < extXMin) || (xmax > extXMax);
  }

}

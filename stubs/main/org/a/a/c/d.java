/*
 * Stand-in for an outside chart library: the popup charts use a chart library that no served
 * package provides under these (obfuscated) names. This plain stand-in has only the members the
 * callers use, and draws the chart's series plainly onto the canvas the caller renders.
 */
package org.a.a.c;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A chart: draws itself into a rectangle of a canvas, and tells what a point of the last drawing
 * hit.
 */
public abstract class d implements Serializable {
  private static final long serialVersionUID = 1L;

  /** The shapes of the last drawing, each with what it shows. */
  private final transient List hitAreas = new ArrayList();
  private final transient List hitObjects = new ArrayList();

  /**
   * Draws the chart into the rectangle (x, y, width, height) of the canvas.
   */
  public abstract void a(Canvas canvas, int x, int y, int width, int height, Paint paint);

  /**
   * @return what the point (x, y) of the last drawing hits: the topmost value drawn there, or
   *         null.
   */
  public org.a.a.d.a_2 a(float x, float y) {
    synchronized (hitAreas) {
      for (int i = hitAreas.size() - 1; i >= 0; i--) {
        Region region = (Region) hitAreas.get(i);
        if (region.contains((int) x, (int) y))
          return (org.a.a.d.a_2) hitObjects.get(i);
      }
    }
    return null;
  }

  /** Forgets the shapes of the previous drawing. */
  protected void clearHitAreas() {
    synchronized (hitAreas) {
      hitAreas.clear();
      hitObjects.clear();
    }
  }

  /** Records a drawn shape and what it shows. */
  protected void addHitArea(Path path, org.a.a.d.a_2 hit) {
    android.graphics.RectF bounds = new android.graphics.RectF();
    path.computeBounds(bounds, true);
    Region clip = new Region((int) Math.floor(bounds.left), (int) Math.floor(bounds.top),
        (int) Math.ceil(bounds.right) + 1, (int) Math.ceil(bounds.bottom) + 1);
    Region region = new Region();
    region.setPath(path, clip);
    synchronized (hitAreas) {
      hitAreas.add(region);
      hitObjects.add(hit);
    }
  }
}

package com.esri.android.map;

/**
 * The grid of a MapView: the lines drawn over the map on the view's surface.
 */
public class Grid {

  /** The surface the grid is drawn on. */
  final MapSurface surface;

  Grid(MapSurface surface) {
    this.surface = surface;
  }
}

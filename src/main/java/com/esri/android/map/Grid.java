package com.esri.android.map;

/**
 * The grid of a MapView: the lines drawn over the map on the view's surface.
 */
public class Grid {

  Grid(MapSurface surface) {
  }
}

package com.esri.android.map;

import android.util.Log;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Projects parsed CSV locations into the layer's spatial reference and adds
 * them as graphics.
 */
class CSVLayer$RecordBatcher {
  int batchSize = -1;
  final CSVLayer layer;

  CSVLayer$RecordBatcher(CSVLayer l, int size) {
    super();
    layer = l;
    batchSize = size;
  }

  int getBatchSize() {
    return this.batchSize;
  }

  /**
   * locations and records must be index-aligned. Points that cannot be projected into the layer's
   * SR are skipped along with their attributes, though they are still merged into the extent.
   */
  void addRecords(List locations, List records) {
    if (locations.isEmpty())
      return;

    SpatialReference sr = layer.getSpatialReference();

    ArrayList graphics = new ArrayList();

    for (int i = 0; i < locations.size(); i++) {
      Point p = (Point) locations.get(i);
      p = GeometryEngine.project(p.getX(), p.getY(), sr);
      layer.extent.merge(p);

      if (p.isEmpty()) {
        Log.i(
            "ArcGIS",
            "The location of the CSV record can not be projected into map's SR.");
        continue;
      }

      Map r = (Map) records.get(i);
      Graphic g = new Graphic(p, null, r);
      graphics.add(g);
    }

    // All graphics of a batch are added in one call.
    layer.addGraphics((Graphic[]) graphics.toArray(new Graphic[0]));
  }
}

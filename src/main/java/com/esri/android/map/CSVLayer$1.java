package com.esri.android.map;

import android.util.Log;

/**
 * Parses the layer's CSV file in the background and adds the records as
 * graphics in batches.
 */
class CSVLayer$1 implements Runnable {
  final CSVLayer layer;

  CSVLayer$1(CSVLayer l) {
    super();
    layer = l;
  }

  /**
   * Records go to the layer in batches of 1000. A downloaded temp file is deleted after parsing,
   * and a local file is kept.
   */
  @Override
  public void run() {
    try {
      layer.parseRecords(layer.csvFile, layer.getFields(), layer.config.latitudeField,
          layer.config.longitudeField, layer.config.columnDelimiter, new CSVLayer$RecordBatcher(layer, 1000), !layer.isLocalFile);
    } catch (Exception e) {
      Log.w("ArcGIS", "Failed to parse the CSV file.", e);
    }
  }
}

/*
 * Wraps a query's object id array as a FeatureResult whose features are loaded lazily.
 * featureCount reports the raw id count, and each iterator() call builds a new
 * ShapefileFeatureIterator that starts at the first id.
 */
package com.esri.core.geodatabase;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.FeatureResult;

import java.util.Iterator;
import java.util.List;

class ShapefileFeatureResult extends FeatureResult {

  final ShapefileFeatureTable table;

  long[] objectIds = null;

  SpatialReference spatialReference = null;
  ShapefileFeatureTable featureTable = null;

  ShapefileFeatureResult(ShapefileFeatureTable table, ShapefileFeatureTable ft, long[] oids,
      SpatialReference queryResultSR, String displayFieldName, String oidFieldName, List fields) {
    super();
    this.table = table;
    // A null id array becomes an empty one, so featureCount is 0 and iteration yields nothing.
    this.objectIds = oids == null ? new long[0] : oids;
    this.spatialReference = queryResultSR;
    featureTable = ft;
    setDisplayFieldName(displayFieldName);
    setObjectIdFieldName(oidFieldName);
    setFields(fields);
  }

  @Override
  public long featureCount() {
    return this.objectIds.length;
  }

  @Override
  public Iterator iterator() {
    return new ShapefileFeatureIterator(table, featureTable, objectIds, spatialReference);
  }
}

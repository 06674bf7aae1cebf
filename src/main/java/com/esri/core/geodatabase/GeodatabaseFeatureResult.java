package com.esri.core.geodatabase;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.FeatureResult;

import java.util.Iterator;
import java.util.List;

/**
 * Holds only ids. Each iterator() call builds a new iterator, which rechecks the ids and reloads
 * rows from the table.
 */
class GeodatabaseFeatureResult extends FeatureResult {

  final GeodatabaseFeatureTable owner;
  long[] oids = null;
  SpatialReference sref = null;
  GeodatabaseFeatureTable table = null;

  GeodatabaseFeatureResult(GeodatabaseFeatureTable owner, GeodatabaseFeatureTable table,
      long[] oids, SpatialReference sref, String displayFieldName, String objectIdFieldName,
      List fields) {
    this.owner = owner;
    // Null oids become an empty array, so featureCount is 0 and iteration is empty.
    this.oids = oids != null ? oids : new long[0];
    this.sref = sref;
    this.table = table;

    setDisplayFieldName(displayFieldName);
    setObjectIdFieldName(objectIdFieldName);

    setFields(fields);
  }

  @Override
  public Iterator iterator() {
    return new GeodatabaseFeatureIterator(owner, table, oids, sref, getFields());
  }

  @Override
  public long featureCount() {
    // Counts the ids as passed, before nativeCheckIDs drops any the table lacks.
    return oids.length;
  }
}

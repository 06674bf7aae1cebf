/*
 * Iterates features for a fixed set of row IDs. The constructor filters the given IDs through the
 * native ID check, using the first table's handle and the second table's layer index. Each next()
 * loads one feature from the second table and then advances the position counter. Removal is
 * unsupported.
 */
package com.esri.core.geodatabase;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

class GeodatabaseFeatureIterator implements Iterator<Feature> {
  final GeodatabaseFeatureTable table;
  private final long[] ids;
  private final List outFields;
  private final GeodatabaseFeatureTable featureTable;
  private final SpatialReference spatialReference;

  private final AtomicInteger position;

  public GeodatabaseFeatureIterator(GeodatabaseFeatureTable table,
      GeodatabaseFeatureTable featureTable, long[] ids, SpatialReference spatialReference,
      List outFields) {
    super();

    this.table = table;
    this.position = new AtomicInteger(0);

    if (featureTable == null)
      throw new RuntimeException("table cannot be null");

    if (ids == null)
      throw new RuntimeException("oids cannot be null");

    // size() and hasNext() count only the IDs this check returns, which may be fewer than the
    // caller passed.
    this.ids = table.nativeCheckIDs(table.getHandle(), featureTable.layerIndex, ids);
    this.featureTable = featureTable;
    this.spatialReference = spatialReference;
    this.outFields = outFields;
  }

  @Override
  public boolean hasNext() {
    return position.get() < size();
  }

  public int size() {
    return ids.length;
  }

  @Override
  public Feature next() {
    return nextFeature();
  }

  public Feature nextFeature() {
    try {
      // The position advances only after loadFeature returns, so a failed load leaves the same ID
      // as the next one to load. A null result from loadFeature is returned as is.
      Feature tmp = this.featureTable.loadFeature(ids[position.get()], spatialReference, outFields);
      position.incrementAndGet();
      return tmp;
    } catch (ArrayIndexOutOfBoundsException e) {
      // Reading past the end makes the array index throw, which is reported here as the iterator's
      // end-of-elements exception.
      throw new NoSuchElementException();
    }
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}

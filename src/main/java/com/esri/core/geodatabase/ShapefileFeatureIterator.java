/*
 * Walks a fixed array of object ids and fetches each feature on demand from a shapefile table,
 * projected to a requested spatial reference when one is given. The ids are filtered once, at
 * construction, through the table's native check. An atomic position advances only after a feature
 * has been fetched. Removal is rejected.
 */
package com.esri.core.geodatabase;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

class ShapefileFeatureIterator implements Iterator {
    final ShapefileFeatureTable table;    
    AtomicInteger position;
    private long[] objectIds;

    ShapefileFeatureTable featureTable;

    SpatialReference spatialReference;

    public ShapefileFeatureIterator(ShapefileFeatureTable table, ShapefileFeatureTable featureTable, long[] objectIds, SpatialReference sr) {
        this.table = table;
        position = new AtomicInteger(0);
        if (featureTable == null) {
            throw new RuntimeException("table cannot be null");
        }
        if (objectIds == null) {
            throw new RuntimeException("oids cannot be null");
        }
        // Replaces the given ids with the natively checked array, so size() counts that array
        // rather than the caller's.
        this.objectIds = table.nativeCheckIDs(table.getHandle(),  objectIds);
        this.featureTable = featureTable;
        this.spatialReference = sr;
    }

    public int size() {
        return objectIds.length;
    }

    /**
     * Reading past the end surfaces as NoSuchElementException, and a failed fetch leaves position
     * unchanged; a null feature from the table is returned as it is.
     */
    public Feature nextFeature() {
        try {
            Feature feature = featureTable.getFeature(objectIds[position.get()], spatialReference);
            position.incrementAndGet();
            return feature;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new NoSuchElementException();
        }
    }

    @Override
    public boolean hasNext() {
        return position.get() < size();
    }
    
    @Override
    public Object next() {
        return nextFeature();
    }
    
    @Override
    public void remove() {
        throw new UnsupportedOperationException("Shapefile editing is not supported");
    }
}

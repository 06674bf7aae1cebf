package com.esri.core.geodatabase;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;
import com.esri.core.table.TableException;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

class FeatureIterator implements Iterator {

	// owning table, used for the native id check.
	final GeopackageFeatureTable table;

	/**
	 * Spatial reference information
	 */
	SpatialReference spatialReference = null;

	/**
	 * feature table
	 */
	GeopackageFeatureTable featureTable = null;

	private long[] ids;

	// member data
	AtomicInteger position;

	// Constructor of the iterator.
	public FeatureIterator(GeopackageFeatureTable tbl, GeopackageFeatureTable ft,
			long[] objectIds, SpatialReference sr) {
		table = tbl;
		position = new AtomicInteger(0); // set the position to first feature.
		if (ft == null)
			throw new RuntimeException("table cannot be null");

		if (objectIds == null)
			throw new RuntimeException("oids cannot be null");

		// Ids pass through the native check first, using tbl's handle with ft's table index. size
		// therefore counts only the ids the table confirms, not the ids passed in.
		ids = tbl.nativeCheckIDs(tbl.getHandle(), ft.tableIndex, objectIds);

		featureTable = ft;
		spatialReference = sr;
	}

	/**
	 * Returns the total number of features in this iterator.
	 * 
	 * @return feature count in this iterator.
	 */
	public int size() {
		return ids.length;
	}

	/**
	 * Returns the next feature.
	 * 
	 * @return the next feature
	 */
	public Feature nextFeature() {
		Feature result = null;
		try {
			// The position advances only after a successful read. Reading past the end surfaces as
			// NoSuchElementException, and a confirmed id whose row is empty yields null.
			result = featureTable.getFeature(ids[position.get()],
					spatialReference);
			position.incrementAndGet();
		} catch (TableException e) {
			throw new RuntimeException(e);
		} catch (ArrayIndexOutOfBoundsException aie) {
			throw new NoSuchElementException();
		}

		return result;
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
		throw new UnsupportedOperationException();
	}
}

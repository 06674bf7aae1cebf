/*
 * Holds the ids of a lookup or query without loading any features. Each call to iterator builds a
 * new FeatureIterator, which checks the ids natively and then fetches, and optionally projects,
 * one feature per step.
 */
package com.esri.core.geodatabase;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.FeatureResult;

import java.util.Iterator;
import java.util.List;

class IdFeatureResult extends FeatureResult {

	// owning table.
	final GeopackageFeatureTable table;

	/**
	 * feature ids
	 */
	long[] ids = null;

	/**
	 * Spatial reference information
	 */
	SpatialReference spatialReference = null;

	/**
	 * feature table
	 */
	GeopackageFeatureTable featureTable = null;

	// Constructor.
	IdFeatureResult(GeopackageFeatureTable parent, GeopackageFeatureTable ft,
			long[] objectIds, SpatialReference sr, String displayFieldName,
			String objectIdFieldName, List fields) {
		super();
		table = parent;
		// Null ids become an empty array, so the count is 0 and iteration yields nothing instead
		// of failing.
		ids = objectIds != null ? objectIds : new long[0];
		spatialReference = sr;
		featureTable = ft;

		setDisplayFieldName(displayFieldName);
		setObjectIdFieldName(objectIdFieldName);
		setFields(fields);
	}

	@Override
	public long featureCount() {
		// This counts the ids as given, which can differ from what the iterator yields after its
		// native id check.
		return ids.length;
	}

	@Override
	public Iterator iterator() {
		return new FeatureIterator(table, featureTable, ids, spatialReference);
	}
}

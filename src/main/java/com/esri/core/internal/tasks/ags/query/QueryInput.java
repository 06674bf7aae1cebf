/*
 * Copies a public QueryParameters into the query fields that build the request. A null query gives
 * an input with all defaults, which validate() rejects because it names no where clause, geometry
 * or ids.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.tasks.query.QueryParameters;

/**
 * Layer query parameters taken from the public QueryParameters.
 */
public class QueryInput extends FeatureQueryParameters {
	private static final long serialVersionUID = 1L;

	public static QueryInput create(QueryParameters query) {
		QueryInput input = new QueryInput();
		if (query == null)
			return input;
		input.setWhere(query.getWhere());
		input.setGeometry(query.getGeometry());
		// A null relationship keeps the INTERSECTS default rather than clearing it, which would
		// stop spatialRel from being sent.
		if (query.getSpatialRelationship() != null)
			input.setSpatialRelationship(query.getSpatialRelationship());
		input.setInSpatialReference(query.getInSpatialReference());
		input.setOutSpatialReference(query.getOutSpatialReference());
		input.setOutFields(query.getOutFields());
		input.setObjectIds(query.getObjectIds());
		input.setReturnGeometry(query.isReturnGeometry());
		input.setMaxAllowableOffset(query.getMaxAllowableOffset());
		input.setTimeExtent(query.getTimeExtent());
		return input;
	}
}

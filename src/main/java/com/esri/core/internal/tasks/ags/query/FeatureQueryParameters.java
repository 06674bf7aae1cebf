/*
 * Holds the settings of a layer query in package-visible fields, filled through the setters. A
 * task calls generateRequestParams() to turn them into a string map of REST parameters, and
 * validate() decides whether the query names anything to select. Most unset values are left out of
 * the map, so the service falls back on its own defaults for them.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.util.ArrayUtils;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.TimeExtent;
import com.esri.core.tasks.SpatialRelationship;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of a layer's "query" operation, sent as its REST request parameters.
 */
public class FeatureQueryParameters extends ActionInput {
	private static final long serialVersionUID = 1L;

	String where;
	String text;
	Geometry geometry;
	/**
	 * Defaults to INTERSECTS and is only sent when a geometry is set.
	 */
	SpatialRelationship spatialRelationship = SpatialRelationship.INTERSECTS;
	SpatialReference inSpatialReference;
	SpatialReference outSpatialReference;
	/**
	 * Defaults to true and is sent either way, as "true" or "false".
	 */
	boolean returnGeometry = true;
	String[] outFields;
	long[] objectIds;
	boolean returnIdsOnly;
	/**
	 * NaN marks the offset as unset. NaN, zero and negative values are all left out of the
	 * request.
	 */
	double maxAllowableOffset = Double.NaN;
	TimeExtent timeExtent;

	public void setWhere(String where) {
		this.where = where;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
		this.spatialRelationship = spatialRelationship;
	}

	public void setInSpatialReference(SpatialReference inSpatialReference) {
		this.inSpatialReference = inSpatialReference;
	}

	public void setOutSpatialReference(SpatialReference outSpatialReference) {
		this.outSpatialReference = outSpatialReference;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public void setOutFields(String[] outFields) {
		this.outFields = outFields;
	}

	public void setObjectIds(long[] objectIds) {
		this.objectIds = objectIds;
	}

	public void setReturnIdsOnly(boolean returnIdsOnly) {
		this.returnIdsOnly = returnIdsOnly;
	}

	public void setMaxAllowableOffset(double maxAllowableOffset) {
		this.maxAllowableOffset = maxAllowableOffset;
	}

	public void setTimeExtent(TimeExtent timeExtent) {
		this.timeExtent = timeExtent;
	}

	/**
	 * The REST name of a spatial relationship: INTERSECTS gives "esriSpatialRelIntersects",
	 * ENVELOPE_INTERSECTS "esriSpatialRelEnvelopeIntersects".
	 */
	static String toRestName(SpatialRelationship relationship) {
		StringBuilder name = new StringBuilder("esriSpatialRel");
		// Each underscore-separated word of the enum name keeps its first letter and lower-cases
		// the rest. ENVELOPE_INTERSECTS splits into "ENVELOPE" and "INTERSECTS", which become
		// "Envelope" and "Intersects". Empty pieces, such as those from doubled underscores, are
		// skipped.
		for (String word : relationship.name().split("_")) {
			if (word.length() == 0)
				continue;
			name.append(word.charAt(0)).append(word.substring(1).toLowerCase());
		}
		return name.toString();
	}

	/**
	 * The REST name of a geometry's type, e.g. "esriGeometryEnvelope".
	 */
	static String toGeometryTypeName(Geometry geometry) {
		// Envelopes are named here; every other geometry type is named by
		// JsonUtils.geometryTypeToString.
		if (geometry instanceof Envelope)
			return "esriGeometryEnvelope";
		return JsonUtils.geometryTypeToString(geometry.getType());
	}

	/**
	 * f=json plus every parameter that is set: where, text, geometry with its type, relation and
	 * spatial reference, object ids, out fields, out spatial reference, returnGeometry,
	 * returnIdsOnly, maxAllowableOffset and time.
	 */
	@Override
	public Map generateRequestParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		// An empty where or text counts as unset, the same as null.
		if (where != null && where.length() > 0)
			params.put("where", where);
		if (text != null && text.length() > 0)
			params.put("text", text);
		// The geometry type, spatial relation and input spatial reference are only sent together
		// with a geometry. Without a geometry, setting spatialRelationship or inSpatialReference
		// has no effect on the request.
		if (geometry != null) {
			params.put("geometry", GeometryEngine.geometryToJson(null, geometry));
			params.put("geometryType", toGeometryTypeName(geometry));
			if (spatialRelationship != null)
				params.put("spatialRel", toRestName(spatialRelationship));
			if (inSpatialReference != null)
				params.put("inSR", JsonUtils.spatialReferenceToJson(inSpatialReference));
		}
		// Only a non-empty id array is sent, joined with the "," separator.
		if (objectIds != null && objectIds.length > 0)
			params.put("objectIds", ArrayUtils.join(objectIds, ","));
		// An empty outFields array is skipped like null, so the service picks its default fields.
		if (outFields != null && outFields.length > 0)
			params.put("outFields", JsonUtils.joinStrings(outFields));
		if (outSpatialReference != null)
			params.put("outSR", JsonUtils.spatialReferenceToJson(outSpatialReference));
		// Sent even when it is true, the default.
		params.put("returnGeometry", Boolean.toString(returnGeometry));
		// Only true is sent. False is left to the service default.
		if (returnIdsOnly)
			params.put("returnIdsOnly", "true");
		if (!Double.isNaN(maxAllowableOffset) && maxAllowableOffset > 0)
			params.put("maxAllowableOffset", Double.toString(maxAllowableOffset));
		// The time parameter is whatever TimeExtent.toString() produces.
		if (timeExtent != null)
			params.put("time", timeExtent.toString());
		return params;
	}

	/**
	 * A query needs a where clause, a text, a geometry or object ids.
	 */
	@Override
	public boolean validate() {
		// Out fields, an output spatial reference or a time extent alone do not make a query
		// valid. A geometry alone does, even with no where clause.
		return (where != null && where.length() > 0) || (text != null && text.length() > 0)
				|| geometry != null || (objectIds != null && objectIds.length > 0);
	}
}

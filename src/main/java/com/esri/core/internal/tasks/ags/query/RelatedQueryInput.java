/*
 * Holds the settings of a related-records query, copied by create() from the public
 * RelatedQueryParameters, and turns them into request parameters. validate() requires object ids
 * and a non-negative relationship id before the query counts as valid.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.util.ArrayUtils;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.tasks.query.RelatedQueryParameters;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of a layer's "queryRelatedRecords" operation.
 */
public class RelatedQueryInput extends ActionInput {
	private static final long serialVersionUID = 1L;

	long[] objectIds;
	/**
	 * -1 marks that no relationship is chosen. validate() rejects any negative id, but
	 * generateRequestParams() sends the value as it is.
	 */
	long relationshipId = -1;
	String[] outFields;
	String definitionExpression;
	SpatialReference outSpatialReference;
	boolean returnGeometry = true;

	public static RelatedQueryInput create(RelatedQueryParameters parameters) {
		RelatedQueryInput input = new RelatedQueryInput();
		// A null source leaves every default in place, so the input fails validate().
		if (parameters == null)
			return input;
		input.objectIds = parameters.getObjectIds();
		input.relationshipId = parameters.getRelationshipId();
		input.outFields = parameters.getOutFields();
		input.definitionExpression = parameters.getDefinitionExpression();
		input.outSpatialReference = parameters.getOutSpatialReference();
		input.returnGeometry = parameters.isReturnGeometry();
		return input;
	}

	@Override
	public Map generateRequestParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		// Only null is skipped here. Unlike outFields, an empty id array is still passed to the
		// join and sent.
		if (objectIds != null)
			params.put("objectIds", ArrayUtils.join(objectIds, ","));
		// Always sent, including -1.
		params.put("relationshipId", Long.toString(relationshipId));
		if (outFields != null && outFields.length > 0)
			params.put("outFields", JsonUtils.joinStrings(outFields));
		if (definitionExpression != null && definitionExpression.length() > 0)
			params.put("definitionExpression", definitionExpression);
		if (outSpatialReference != null)
			params.put("outSR", JsonUtils.spatialReferenceToJson(outSpatialReference));
		// Sent whether true or false. The default is true.
		params.put("returnGeometry", Boolean.toString(returnGeometry));
		return params;
	}

	/**
	 * A related query needs object ids and a relationship.
	 */
	@Override
	public boolean validate() {
		return objectIds != null && objectIds.length > 0 && relationshipId >= 0;
	}
}

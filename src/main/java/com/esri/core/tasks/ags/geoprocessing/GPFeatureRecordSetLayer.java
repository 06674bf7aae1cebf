/*
 * Adds a geometry type and a spatial reference to a record set parameter. writeHeader emits them
 * ahead of the features. featureToJson serialises each graphic against the stored spatial
 * reference. readValue fills both after the base record set read.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Graphic;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A feature set parameter (GPFeatureRecordSetLayer): features with geometry, their geometry type
 * and spatial reference.
 */
public class GPFeatureRecordSetLayer extends GPRecordSet {

	private static final long serialVersionUID = 1L;

	private Geometry.Type _geometryType;
	private SpatialReference _spatialReference;

	public GPFeatureRecordSetLayer(String paramName) {
		super(paramName);
	}

	@Override
	public String getDataType() {
		return "GPFeatureRecordSetLayer";
	}

	@Override
	void writeHeader(JsonGenerator jg) throws IOException {
		// "geometryType" is written only when a type is set and it maps to a non-null name.
		String type = _geometryType == null ? null : JsonUtils.geometryTypeToString(_geometryType);
		if (type != null) {
			jg.writeStringField("geometryType", type);
		}
		if (_spatialReference != null) {
			jg.writeFieldName("spatialReference");
			// The spatial reference JSON is inserted as raw text, already serialised, rather than
			// as a quoted string.
			jg.writeRawValue(JsonUtils.spatialReferenceToJson(_spatialReference));
		}
	}

	@Override
	String featureToJson(Graphic graphic) {
		return JsonUtils.graphicToJson(graphic, _spatialReference);
	}

	@Override
	void readValue(JsonNode value) throws IOException {
		// The base class reads its part first; this method then adds the layer-specific fields on
		// top.
		super.readValue(value);
		String type = JsonUtils.getStringOrNull(value, "geometryType");
		// An absent "geometryType" keeps whatever type was set before.
		if (type != null) {
			_geometryType = JsonUtils.parseGeometryType(type);
		}
		JsonNode sr = value.get("spatialReference");
		if (sr != null && sr.isObject()) {
			// "wkid" wins when both keys are present. An object with neither, or a non-object
			// value, leaves the previous reference unchanged.
			if (sr.has("wkid")) {
				_spatialReference = SpatialReference.create(sr.get("wkid").getIntValue());
			} else if (sr.has("wkt")) {
				_spatialReference = SpatialReference.create(sr.get("wkt").getTextValue());
			}
		}
	}
}

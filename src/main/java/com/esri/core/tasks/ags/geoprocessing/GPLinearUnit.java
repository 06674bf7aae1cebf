/*
 * Holds a distance and its unit name, sent as one JSON object and read back from the same shape.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A distance with its unit (GPLinearUnit): {"distance": 345.678, "units": "esriMiles"}.
 */
public class GPLinearUnit extends GPParameter {

	private static final long serialVersionUID = 1L;

	private double _distance;
	private String _units;

	public GPLinearUnit(String paramName) {
		super(paramName);
	}

	@Override
	public String getDataType() {
		return "GPLinearUnit";
	}

	@Override
	public String generateValueParams() throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator jg = JsonUtils.createGenerator(writer);
		jg.writeStartObject();
		// The distance is always written, as 0.0 when none was read. Units are left out when null.
		jg.writeNumberField("distance", _distance);
		if (_units != null) {
			jg.writeStringField("units", _units);
		}
		jg.writeEndObject();
		jg.close();
		return writer.toString();
	}

	@Override
	void readValue(JsonNode value) {
		// A missing "distance" keeps the previous value, while a missing "units" resets the unit
		// to null.
		if (value.has("distance")) {
			// getValueAsDouble also converts numeric text, so "1.5" gives 1.5.
			_distance = value.get("distance").getValueAsDouble();
		}
		_units = JsonUtils.getStringOrNull(value, "units");
	}
}

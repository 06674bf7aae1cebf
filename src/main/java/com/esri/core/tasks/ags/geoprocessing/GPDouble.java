/*
 * Holds one floating point geoprocessing value, read from a JSON number or text and sent as its
 * decimal string.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonNode;

/**
 * A floating point parameter (GPDouble).
 */
public class GPDouble extends GPParameter {

	private static final long serialVersionUID = 1L;

	private double _value;

	public GPDouble(String paramName) {
		super(paramName);
	}

	@Override
	public String getDataType() {
		return "GPDouble";
	}

	@Override
	public String generateValueParams() {
		return String.valueOf(_value);
	}

	@Override
	void readValue(JsonNode value) {
		// Text goes through Double.parseDouble, so "2.5" reads as 2.5 and unparseable text throws
		// NumberFormatException.
		_value = value.isNumber() ? value.getDoubleValue() : Double.parseDouble(value.getValueAsText());
	}
}

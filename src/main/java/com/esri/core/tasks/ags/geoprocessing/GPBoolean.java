/*
 * Holds one boolean geoprocessing value, sent as "true" or "false" and read from either a JSON
 * boolean or text.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonNode;

/**
 * A true/false parameter (GPBoolean).
 */
public class GPBoolean extends GPParameter {

	private static final long serialVersionUID = 1L;

	private boolean _value;

	public GPBoolean(String paramName) {
		super(paramName);
	}

	@Override
	public String getDataType() {
		return "GPBoolean";
	}

	@Override
	public String generateValueParams() {
		return String.valueOf(_value);
	}

	@Override
	void readValue(JsonNode value) {
		// Boolean.parseBoolean ignores case, so "TRUE" reads as true, and any other text, such as
		// "yes", reads as false.
		_value = value.isBoolean() ? value.getBooleanValue() : Boolean.parseBoolean(value.getValueAsText());
	}
}

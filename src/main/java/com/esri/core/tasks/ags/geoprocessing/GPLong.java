/*
 * Holds one integer geoprocessing value, read from a JSON number or text and sent as its decimal
 * string.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonNode;

/**
 * An integer parameter (GPLong).
 */
public class GPLong extends GPParameter {

	private static final long serialVersionUID = 1L;

	private long _value;

	public GPLong(String paramName) {
		super(paramName);
	}

	@Override
	public String getDataType() {
		return "GPLong";
	}

	@Override
	public String generateValueParams() {
		return String.valueOf(_value);
	}

	@Override
	void readValue(JsonNode value) {
		// Text is trimmed, so " 42 " gives 42, but "4.2" throws NumberFormatException. A JSON
		// number such as 4.2 is converted by getLongValue instead.
		_value = value.isNumber() ? value.getLongValue() : Long.parseLong(value.getValueAsText().trim());
	}
}

package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonNode;

/**
 * A text parameter (GPString).
 */
public class GPString extends GPParameter {

	private static final long serialVersionUID = 1L;

	private String _value;

	public GPString(String paramName) {
		super(paramName);
	}

	public String getValue() {
		return _value;
	}

	@Override
	public String getDataType() {
		return "GPString";
	}

	@Override
	public String generateValueParams() {
		return _value == null ? "" : _value;
	}

	@Override
	void readValue(JsonNode value) {
		// A string comes as text; anything else keeps its JSON form.
		_value = value.isTextual() ? value.getTextValue() : value.toString();
	}
}

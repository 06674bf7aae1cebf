package com.esri.core.tasks.na;

/**
 * A value for one parameter of a network attribute (e.g. the vehicle height a restriction
 * compares with).
 */
public class AttributeParameterValue {

	private String attributeName;
	private String parameterName;
	private String value;

	public AttributeParameterValue() {
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getValue() {
		return value;
	}
}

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

	public AttributeParameterValue(String attributeName, String parameterName, String value) {
		this.attributeName = attributeName;
		this.parameterName = parameterName;
		this.value = value;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}

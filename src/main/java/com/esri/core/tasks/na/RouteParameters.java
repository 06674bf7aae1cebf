package com.esri.core.tasks.na;

/**
 * The inputs of a route solve: stops, the network attributes used as impedance, restrictions
 * and accumulations, attribute parameter values and the directions' length unit.
 */
public class RouteParameters {

	private NAFeatures stops;
	private String impedanceAttributeName;
	private String[] restrictionAttributeNames;
	private String[] accumulateAttributeNames;
	private AttributeParameterValue[] attributeParameterValues;
	private DirectionsLengthUnit directionsLengthUnit = DirectionsLengthUnit.KILOMETERS;

	public NAFeatures getStops() {
		return stops;
	}

	public void setStops(NAFeatures stops) {
		this.stops = stops;
	}

	public String getImpedanceAttributeName() {
		return impedanceAttributeName;
	}

	public void setImpedanceAttributeName(String impedanceAttributeName) {
		this.impedanceAttributeName = impedanceAttributeName;
	}

	public String[] getRestrictionAttributeNames() {
		return restrictionAttributeNames;
	}

	public void setRestrictionAttributeNames(String[] restrictionAttributeNames) {
		this.restrictionAttributeNames = restrictionAttributeNames;
	}

	public String[] getAccumulateAttributeNames() {
		return accumulateAttributeNames;
	}

	public void setAccumulateAttributeNames(String[] accumulateAttributeNames) {
		this.accumulateAttributeNames = accumulateAttributeNames;
	}

	public AttributeParameterValue[] getAttributeParameterValues() {
		return attributeParameterValues;
	}

	public void setAttributeParameterValues(AttributeParameterValue[] attributeParameterValues) {
		this.attributeParameterValues = attributeParameterValues;
	}

	public DirectionsLengthUnit getDirectionsLengthUnit() {
		return directionsLengthUnit;
	}

	public void setDirectionsLengthUnit(DirectionsLengthUnit directionsLengthUnit) {
		this.directionsLengthUnit = directionsLengthUnit;
	}
}

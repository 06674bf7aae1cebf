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

	public String getImpedanceAttributeName() {
		return impedanceAttributeName;
	}

	public String[] getRestrictionAttributeNames() {
		return restrictionAttributeNames;
	}

	public String[] getAccumulateAttributeNames() {
		return accumulateAttributeNames;
	}

	public AttributeParameterValue[] getAttributeParameterValues() {
		return attributeParameterValues;
	}

	public DirectionsLengthUnit getDirectionsLengthUnit() {
		return directionsLengthUnit;
	}
}

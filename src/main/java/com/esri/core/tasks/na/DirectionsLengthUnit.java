package com.esri.core.tasks.na;

/**
 * The length unit of route directions.
 */
public enum DirectionsLengthUnit {
	CENTIMETERS, DECIMETERS, FEET, INCHES, KILOMETERS, METERS, MILES, MILLIMETERS, NAUTICAL_MILES,
	YARDS
}

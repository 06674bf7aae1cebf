package com.pellelio.geo.model;

/**
 * unit stays null until assigned; easting, northing and altitude start at zero.
 */
public final class Measurement {
	public double easting;
	public double northing;
	public double altitude;
	public LengthUnit unit;
	/** Bearings in degrees at the start and end of a measured segment. */
	public double initialBearing;
	public double finalBearing;

}

package com.pellelio.geo.model;

/**
 * unit stays null until assigned; easting, northing and altitude start at zero.
 */
public final class Measurement {
	public double easting;
	public double northing;
	public double altitude;
	public LengthUnit unit;

}

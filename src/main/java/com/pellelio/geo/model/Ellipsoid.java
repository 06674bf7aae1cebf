/*
 * Value holder for an ellipsoid's shape; DatumTransform derives eccentricity from the two axes
 * alone and does not read flattening.
 */
package com.pellelio.geo.model;

public final class Ellipsoid {
	public double semiMajorAxis;
	public double semiMinorAxis;
	public double flattening;

	private String name;
	private String code;

	public Ellipsoid(String name, String code, double semiMajorAxis, double semiMinorAxis, double flattening) {
		this.name = name;
		this.code = code;
		this.semiMajorAxis = semiMajorAxis;
		this.semiMinorAxis = semiMinorAxis;
		this.flattening = flattening;
	}
}

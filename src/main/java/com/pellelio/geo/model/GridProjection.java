/*
 * Whatever name, code and description it is given, the constructor fixes the same parameters:
 * origin 49°N 2°W, scale factor 0.9996012717, false easting 400000 and false northing −100000,
 * with zone and projection type zero. These can be read through the getters only, since nothing
 * here changes them after construction.
 */
package com.pellelio.geo.model;

public final class GridProjection {

	private String name;
	private String code;
	private String description;

	private int zone;
	private double originLatitude, originLongitude, scaleFactor, falseEasting, falseNorthing;

	private int projectionType;

	public GridProjection(String name, String code, String description) {
		this.name = name;
		this.code = code;
		this.description = description;
		this.zone = 0;
		this.originLatitude = 49.0;
		this.originLongitude = -2.0;
		this.scaleFactor = 0.9996012717;
		this.falseEasting = 400000.0;
		this.falseNorthing = -100000.0;
		this.projectionType = 0;

	}

	public double getOriginLatitude() {
		return originLatitude;
	}

	public double getOriginLongitude() {
		return originLongitude;
	}

	public double getScaleFactor() {
		return scaleFactor;
	}

	public double getFalseEasting() {
		return falseEasting;
	}

	public double getFalseNorthing() {
		return falseNorthing;
	}

}

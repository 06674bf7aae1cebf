/*
 * Ties a datum's name, code, description and year to its ellipsoid; only the ellipsoid is public,
 * and index and scale always start at zero.
 */
package com.pellelio.geo.model;

public final class ReferenceSystem {
	private String code = "";
	private String name = "";
	public Ellipsoid ellipsoid;
	private int index;
	private double scale;
	private String description;
	private String year;

	public ReferenceSystem(String name, String code, Ellipsoid ellipsoid, String description, String year) {
		this.code = code;
		this.name = name;
		this.ellipsoid = ellipsoid;
		this.description = description;
		this.index = 0;
		this.year = year;
		this.scale = 0.0;
	}

}

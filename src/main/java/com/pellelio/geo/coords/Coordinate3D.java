/*
 * Mutable holder for latitude, longitude and height; both constructors leave height at zero, and
 * the no-argument form also starts at zero latitude and longitude.
 */
package com.pellelio.geo.coords;

public final class Coordinate3D {
	public double latitude;
	public double longitude;
	public double height = 0.0;

	public Coordinate3D() {
		this.latitude = 0.0;
		this.longitude = 0.0;
	}

	public Coordinate3D(double lat, double lng) {
		this.latitude = lat;
		this.longitude = lng;
	}
}

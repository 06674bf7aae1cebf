/*
 * Plain latitude and longitude pair; the boxed Double arguments are unboxed, so passing null
 * throws.
 */
package com.pellelio.geo.coords;

public final class Point2D {
	public double latitude;
	public double longitude;

	public Point2D(Double lat, Double lng) {
		latitude = lat;
		longitude = lng;
	}
}

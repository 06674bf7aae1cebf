/*
 * Moves a point from one datum to another. Latitude, longitude and height on the input ellipsoid
 * are turned into Earth-centred X, Y and Z. Those are shifted by a seven-parameter Helmert
 * transform, then turned back into latitude, longitude and height on the output ellipsoid by
 * iteration. Angles go in and come out in degrees; heights and translations use the ellipsoid's
 * axis units.
 */
package com.pellelio.geo.datums;

import com.pellelio.geo.coords.Coordinate3D;
import com.pellelio.geo.model.Ellipsoid;
import com.pellelio.geo.model.HelmertParameters;

public final class DatumTransform {

	public static Coordinate3D transform(Coordinate3D input,
			Ellipsoid inputEllipsoid, HelmertParameters parameters,
			Ellipsoid outputEllipsoid) {
		Coordinate3D result = new Coordinate3D();

		result.latitude = Math.toRadians(input.latitude);
		result.longitude = Math.toRadians(input.longitude);
		double aIn = inputEllipsoid.semiMajorAxis;
		double bIn = inputEllipsoid.semiMinorAxis;
		double sinLat = Math.sin(result.latitude);
		double cosLat = Math.cos(result.latitude);
		double sinLon = Math.sin(result.longitude);
		double cosLon = Math.cos(result.longitude);
		// height of the input point above the ellipsoid
		double h = input.height;
		double aInSquared = aIn * aIn;
		// First eccentricity squared, (a² − b²) / a²; for Airy 1830 this is about 0.00667.
		double eSquaredIn = (aInSquared - bIn * bIn) / aInSquared;
		// nu is the prime vertical radius of curvature at the input latitude.
		double nu = aIn / Math.sqrt(1.0 - eSquaredIn * sinLat * sinLat);
		double l = (nu + h) * cosLat;
		double x = cosLon * l;
		double y = l * sinLon;
		double z = ((1.0 - eSquaredIn) * nu + h) * sinLat;

		/* Helmert transformation: rotations in arc seconds, scale in ppm */
		double tx = parameters.translationX;
		double ty = parameters.translationY;
		double tz = parameters.translationZ;
		// Arc seconds to radians: divide by 3600 to get degrees, then multiply by π/180.
		double rx = parameters.rotationX / 3600.0 * Math.PI / 180.0;
		double ry = parameters.rotationY / 3600.0 * Math.PI / 180.0;
		double rz = parameters.rotationZ / 3600.0 * Math.PI / 180.0;
		// Parts per million to a multiplier; for example, −20.4894 gives 1 − 0.0000204894.
		double scale = parameters.scale / 1E06 + 1.0;
		// Small-angle rotation matrix: products of two rotations are left out, which holds for
		// rotations of under a second of arc like those in GridPresets.
		double dx = tx + x * scale - y * rz + z * ry;
		double dy = ty + rz * x + y * scale - z * rx;
		double dz = tz - x * ry + y * rx + z * scale;

		/* iterative conversion back to geodetic coordinates */

		double aOut = outputEllipsoid.semiMajorAxis;
		double bOut = outputEllipsoid.semiMinorAxis;

		// The loop stops once successive latitudes differ by less than 4/aOut radians, which is an
		// arc of about 4 units along the meridian.
		double precision = 4.0 / aOut;
		double aOutSquared = aOut * aOut;
		double eSquaredOut = (aOutSquared - bOut * bOut) / aOutSquared;
		double p = Math.sqrt(dx * dx + dy * dy);
		double phi = Math.atan2(dz, p * (1.0 - eSquaredOut));
		// Starting at 2π forces at least one pass, because atan2 with p ≥ 0 gives a phi of at most
		// π/2 in size.
		double phiPrevious = 2.0 * Math.PI;
		while (Math.abs(phi - phiPrevious) > precision) {
			phiPrevious = phi;
			nu = aOut / Math.sqrt(1.0 - Math.sin(phiPrevious) * eSquaredOut * Math.sin(phiPrevious));
			phi = Math.atan2(eSquaredOut * nu * Math.sin(phiPrevious) + dz, p);
		}
		double lambda = Math.atan2(dy, dx);
		// nu here is the value from the final loop pass, so it belongs to the output ellipsoid at
		// the converged latitude.
		double height = p / Math.cos(phi) - nu;

		Coordinate3D output = new Coordinate3D();
		output.latitude = Math.toDegrees(phi);
		output.longitude = Math.toDegrees(lambda);
		output.height = height;
		return output;
	}

}

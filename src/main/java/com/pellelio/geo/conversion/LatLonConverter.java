package com.pellelio.geo.conversion;

import com.pellelio.geo.coords.Coordinate3D;
import com.pellelio.geo.datums.DatumTransform;
import com.pellelio.geo.datums.EllipsoidRegistry;
import com.pellelio.geo.model.Ellipsoid;
import com.pellelio.geo.model.GridProjection;
import com.pellelio.geo.presets.GridPresets;

/**
 * Converts between British National Grid easting/northing, OSGB 1936 latitude/longitude (Airy 1830)
 * and WGS 84 latitude/longitude. Latitudes and longitudes are in degrees, eastings and northings
 * in metres. The grid arithmetic is the Transverse Mercator series published by Ordnance Survey;
 * the datum shift is the seven-parameter Helmert transformation of DatumTransform.
 */
public final class LatLonConverter {

	/** The meridional arc iteration stops below this residual, in metres (0.01 mm). */
	private static final double ARC_TOLERANCE = 0.00001;

	private LatLonConverter() {
	}

	/**
	 * National Grid easting/northing to OSGB 1936 latitude/longitude.
	 */
	public static Coordinate3D gridToLatLon(double easting, double northing) {
		GridProjection grid = GridPresets.britishNationalGrid;
		Ellipsoid ellipsoid = EllipsoidRegistry.airy1830;
		double a = ellipsoid.semiMajorAxis;
		double b = ellipsoid.semiMinorAxis;
		double f0 = grid.getScaleFactor();
		double phi0 = Math.toRadians(grid.getOriginLatitude());
		double lambda0 = Math.toRadians(grid.getOriginLongitude());
		double e0 = grid.getFalseEasting();
		double n0 = grid.getFalseNorthing();
		double eSquared = 1.0 - (b * b) / (a * a);

		// Latitude whose meridional arc equals the northing, found by iteration.
		double phi = (northing - n0) / (a * f0) + phi0;
		double m = meridionalArc(b, f0, a, phi0, phi);
		while (Math.abs(northing - n0 - m) >= ARC_TOLERANCE) {
			phi += (northing - n0 - m) / (a * f0);
			m = meridionalArc(b, f0, a, phi0, phi);
		}

		double sinPhi = Math.sin(phi);
		double cosPhi = Math.cos(phi);
		double nu = a * f0 / Math.sqrt(1.0 - eSquared * sinPhi * sinPhi);
		double rho = a * f0 * (1.0 - eSquared) / Math.pow(1.0 - eSquared * sinPhi * sinPhi, 1.5);
		double etaSquared = nu / rho - 1.0;
		double tanPhi = Math.tan(phi);
		double tan2 = tanPhi * tanPhi;
		double tan4 = tan2 * tan2;
		double tan6 = tan4 * tan2;
		double secPhi = 1.0 / cosPhi;
		double nu3 = nu * nu * nu;
		double nu5 = nu3 * nu * nu;
		double nu7 = nu5 * nu * nu;

		double vii = tanPhi / (2.0 * rho * nu);
		double viii = tanPhi / (24.0 * rho * nu3) * (5.0 + 3.0 * tan2 + etaSquared - 9.0 * tan2 * etaSquared);
		double ix = tanPhi / (720.0 * rho * nu5) * (61.0 + 90.0 * tan2 + 45.0 * tan4);
		double x = secPhi / nu;
		double xi = secPhi / (6.0 * nu3) * (nu / rho + 2.0 * tan2);
		double xii = secPhi / (120.0 * nu5) * (5.0 + 28.0 * tan2 + 24.0 * tan4);
		double xiia = secPhi / (5040.0 * nu7) * (61.0 + 662.0 * tan2 + 1320.0 * tan4 + 720.0 * tan6);

		double dE = easting - e0;
		double dE2 = dE * dE;
		double dE3 = dE2 * dE;
		double dE4 = dE2 * dE2;
		double dE5 = dE4 * dE;
		double dE6 = dE3 * dE3;
		double dE7 = dE6 * dE;

		double latitude = phi - vii * dE2 + viii * dE4 - ix * dE6;
		double longitude = lambda0 + x * dE - xi * dE3 + xii * dE5 - xiia * dE7;
		return new Coordinate3D(Math.toDegrees(latitude), Math.toDegrees(longitude));
	}

	/**
	 * OSGB 1936 latitude/longitude to National Grid easting/northing: {easting, northing}.
	 */
	public static double[] latLonToGrid(double latitude, double longitude) {
		GridProjection grid = GridPresets.britishNationalGrid;
		Ellipsoid ellipsoid = EllipsoidRegistry.airy1830;
		double a = ellipsoid.semiMajorAxis;
		double b = ellipsoid.semiMinorAxis;
		double f0 = grid.getScaleFactor();
		double phi0 = Math.toRadians(grid.getOriginLatitude());
		double lambda0 = Math.toRadians(grid.getOriginLongitude());
		double e0 = grid.getFalseEasting();
		double n0 = grid.getFalseNorthing();
		double eSquared = 1.0 - (b * b) / (a * a);

		double phi = Math.toRadians(latitude);
		double lambda = Math.toRadians(longitude);
		double sinPhi = Math.sin(phi);
		double cosPhi = Math.cos(phi);
		double cos3 = cosPhi * cosPhi * cosPhi;
		double cos5 = cos3 * cosPhi * cosPhi;
		double tan2 = Math.tan(phi) * Math.tan(phi);
		double tan4 = tan2 * tan2;
		double nu = a * f0 / Math.sqrt(1.0 - eSquared * sinPhi * sinPhi);
		double rho = a * f0 * (1.0 - eSquared) / Math.pow(1.0 - eSquared * sinPhi * sinPhi, 1.5);
		double etaSquared = nu / rho - 1.0;
		double m = meridionalArc(b, f0, a, phi0, phi);

		double i = m + n0;
		double ii = nu / 2.0 * sinPhi * cosPhi;
		double iii = nu / 24.0 * sinPhi * cos3 * (5.0 - tan2 + 9.0 * etaSquared);
		double iiia = nu / 720.0 * sinPhi * cos5 * (61.0 - 58.0 * tan2 + tan4);
		double iv = nu * cosPhi;
		double v = nu / 6.0 * cos3 * (nu / rho - tan2);
		double vi = nu / 120.0 * cos5 * (5.0 - 18.0 * tan2 + tan4 + 14.0 * etaSquared - 58.0 * tan2 * etaSquared);

		double dL = lambda - lambda0;
		double dL2 = dL * dL;
		double dL3 = dL2 * dL;
		double dL4 = dL2 * dL2;
		double dL5 = dL4 * dL;
		double dL6 = dL3 * dL3;

		double northing = i + ii * dL2 + iii * dL4 + iiia * dL6;
		double easting = e0 + iv * dL + v * dL3 + vi * dL5;
		return new double[] { easting, northing };
	}

	/**
	 * The developed meridional arc from the true origin's latitude phi0 to phi, in metres.
	 */
	private static double meridionalArc(double b, double f0, double a, double phi0, double phi) {
		double n = (a - b) / (a + b);
		double n2 = n * n;
		double n3 = n2 * n;
		double dPhi = phi - phi0;
		double sPhi = phi + phi0;
		return b * f0 * ((1.0 + n + 1.25 * n2 + 1.25 * n3) * dPhi
				- (3.0 * n + 3.0 * n2 + 21.0 / 8.0 * n3) * Math.sin(dPhi) * Math.cos(sPhi)
				+ (15.0 / 8.0 * n2 + 15.0 / 8.0 * n3) * Math.sin(2.0 * dPhi) * Math.cos(2.0 * sPhi)
				- 35.0 / 24.0 * n3 * Math.sin(3.0 * dPhi) * Math.cos(3.0 * sPhi));
	}

	/**
	 * OSGB 1936 latitude/longitude to WGS 84 latitude/longitude (Helmert shift toWgs84).
	 */
	public static Coordinate3D convertDatum(double latitude, double longitude) {
		return DatumTransform.transform(new Coordinate3D(latitude, longitude), EllipsoidRegistry.airy1830,
				GridPresets.toWgs84, EllipsoidRegistry.wgs84Ellipsoid);
	}

	/**
	 * WGS 84 latitude/longitude to OSGB 1936 latitude/longitude (Helmert shift fromWgs84).
	 */
	public static Coordinate3D convertDatumFromWgs84(double latitude, double longitude) {
		return DatumTransform.transform(new Coordinate3D(latitude, longitude), EllipsoidRegistry.wgs84Ellipsoid,
				GridPresets.fromWgs84, EllipsoidRegistry.airy1830);
	}

	/**
	 * National Grid easting/northing (the map's coordinates) to OSGB 1936 latitude/longitude: the
	 * same conversion as gridToLatLon.
	 */
	public static Coordinate3D toGridCoordinate(double easting, double northing) {
		return gridToLatLon(easting, northing);
	}

	/**
	 * OSGB 1936 latitude/longitude to WGS 84 latitude/longitude: the same conversion as
	 * convertDatum.
	 */
	public static Coordinate3D toLatLon(double latitude, double longitude) {
		return convertDatum(latitude, longitude);
	}

	/**
	 * WGS 84 latitude/longitude to National Grid easting/northing: {easting, northing}.
	 */
	public static double[] wgs84ToGrid(double latitude, double longitude) {
		Coordinate3D osgb = convertDatumFromWgs84(latitude, longitude);
		return latLonToGrid(osgb.latitude, osgb.longitude);
	}

	/**
	 * National Grid easting/northing to WGS 84 latitude/longitude.
	 */
	public static Coordinate3D gridToWgs84(double easting, double northing) {
		Coordinate3D osgb = gridToLatLon(easting, northing);
		return convertDatum(osgb.latitude, osgb.longitude);
	}
}

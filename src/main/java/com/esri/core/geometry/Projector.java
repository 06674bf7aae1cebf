package com.esri.core.geometry;

import com.pellelio.geo.conversion.LatLonConverter;
import com.pellelio.geo.coords.Coordinate3D;

/**
 * Point-by-point projection between the references this package knows: WGS 84 longitude/latitude
 * (4326), Web Mercator on the WGS 84 sphere (102100, 102113, 3857, 3785, 900913) and the British
 * National Grid (27700, OSGB 1936 datum), always through WGS 84 longitude/latitude.
 */
final class Projector {

	/** The WGS 84 semi-major axis: the radius of the Web Mercator sphere. */
	private static final double RADIUS = 6378137.0;

	/** The latitude at which Web Mercator's world becomes square; nearer the poles is clamped. */
	private static final double MAX_MERCATOR_LATITUDE = Math.toDegrees(2.0 * Math.atan(Math.exp(Math.PI)) - Math.PI / 2.0);

	private enum Kind {
		WGS84, WEB_MERCATOR, BRITISH_NATIONAL_GRID, UNSUPPORTED
	}

	private final Kind from;
	private final Kind to;

	Projector(SpatialReference from, SpatialReference to) {
		this.from = kindOf(from);
		this.to = kindOf(to);
	}

	private static Kind kindOf(SpatialReference sr) {
		int id = sr.getID();
		if (id == SpatialReference.WKID_WGS84) {
			return Kind.WGS84;
		}
		if (SpatialReference.isWebMercator(id)) {
			return Kind.WEB_MERCATOR;
		}
		if (id == SpatialReference.WKID_BRITISH_NATIONAL_GRID) {
			return Kind.BRITISH_NATIONAL_GRID;
		}
		return Kind.UNSUPPORTED;
	}

	/** Whether both references are ones this class projects. */
	boolean isSupported() {
		return from != Kind.UNSUPPORTED && to != Kind.UNSUPPORTED;
	}

	/**
	 * Projects the coordinate pair {x, y} in place; false when it cannot be projected.
	 */
	boolean project(double[] xy) {
		if (Double.isNaN(xy[0]) || Double.isNaN(xy[1]) || !isSupported()) {
			return false;
		}
		if (from == to) {
			return true;
		}
		toWgs84(from, xy);
		fromWgs84(to, xy);
		return !Double.isNaN(xy[0]) && !Double.isNaN(xy[1]) && !Double.isInfinite(xy[0]) && !Double.isInfinite(xy[1]);
	}

	/** {x, y} in the kind's coordinates to {longitude, latitude}. */
	private static void toWgs84(Kind kind, double[] xy) {
		switch (kind) {
		case WEB_MERCATOR:
			double lon = Math.toDegrees(xy[0] / RADIUS);
			double lat = Math.toDegrees(2.0 * Math.atan(Math.exp(xy[1] / RADIUS)) - Math.PI / 2.0);
			xy[0] = lon;
			xy[1] = lat;
			break;
		case BRITISH_NATIONAL_GRID:
			Coordinate3D c = LatLonConverter.gridToWgs84(xy[0], xy[1]);
			xy[0] = c.longitude;
			xy[1] = c.latitude;
			break;
		default:
			break;
		}
	}

	/** {longitude, latitude} to {x, y} in the kind's coordinates. */
	private static void fromWgs84(Kind kind, double[] xy) {
		switch (kind) {
		case WEB_MERCATOR:
			double lat = Math.max(-MAX_MERCATOR_LATITUDE, Math.min(MAX_MERCATOR_LATITUDE, xy[1]));
			xy[0] = RADIUS * Math.toRadians(xy[0]);
			xy[1] = RADIUS * Math.log(Math.tan(Math.PI / 4.0 + Math.toRadians(lat) / 2.0));
			break;
		case BRITISH_NATIONAL_GRID:
			double[] en = LatLonConverter.wgs84ToGrid(xy[1], xy[0]);
			xy[0] = en[0];
			xy[1] = en[1];
			break;
		default:
			break;
		}
	}
}

/*
 * Pairs a geometry with its spatial reference, either of which may be null, and compares pairs on
 * both parts.
 */
package com.esri.core.geometry;

import java.io.Serializable;

/**
 * A geometry together with the spatial reference its coordinates are in.
 */
public final class MapGeometry implements Serializable {

	private static final long serialVersionUID = 1L;

	private Geometry geometry;
	private SpatialReference spatialReference;

	public MapGeometry(Geometry geometry, SpatialReference spatialReference) {
		this.geometry = geometry;
		this.spatialReference = spatialReference;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof MapGeometry)) {
			return false;
		}
		MapGeometry m = (MapGeometry) other;
		// Two null parts match, a null never equals a non-null, and otherwise each part's own
		// equals decides.
		return (geometry == null ? m.geometry == null : geometry.equals(m.geometry))
				&& (spatialReference == null ? m.spatialReference == null : spatialReference.equals(m.spatialReference));
	}

	@Override
	public int hashCode() {
		// A null part contributes 0, which keeps the hash consistent with equals when members are
		// null.
		return (geometry == null ? 0 : geometry.hashCode()) * 31
				+ (spatialReference == null ? 0 : spatialReference.hashCode());
	}

	@Override
	public String toString() {
		return "MapGeometry[" + geometry + ", " + spatialReference + "]";
	}
}

/*
 * An ordered, growable list of points stored in the inherited flat coordinate array, with every
 * add going through addXY. Copies get their own array. Equality and hashing compare coordinates
 * exactly and position by position, so the same points added in a different order do not compare
 * equal.
 */
package com.esri.core.geometry;

/**
 * An unordered set of points.
 */
public class MultiPoint extends MultiVertexGeometry {

	private static final long serialVersionUID = 1L;

	public MultiPoint() {
	}

	public void add(Point point) {
		addXY(point.getX(), point.getY());
	}

	public void add(double x, double y) {
		addXY(x, y);
	}

	@Override
	public Type getType() {
		return Type.MULTIPOINT;
	}

	@Override
	public MultiPoint copy() {
		MultiPoint copy = new MultiPoint();
		copyVerticesTo(copy);
		return copy;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof MultiPoint)) {
			return false;
		}
		MultiPoint m = (MultiPoint) other;
		// The count check must come first, so the loop below never reads past the other geometry's
		// valid entries.
		if (m.pointCount != pointCount) {
			return false;
		}
		// Only the first 2 * pointCount slots are compared, so spare capacity left by growth or
		// setEmpty does not affect equality.
		for (int i = 0; i < 2 * pointCount; i++) {
			if (coords[i] != m.coords[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int h = pointCount;
		for (int i = 0; i < 2 * pointCount; i++) {
			h = h * 31 + Double.valueOf(coords[i]).hashCode();
		}
		return h;
	}
}

/*
 * Vertices are kept interleaved in one double array that doubles when full, and pointCount marks
 * how many pairs are valid. Subclasses append with addXY and read or write by index. Only getPoint
 * checks the index against the count. setEmpty just zeroes the count and keeps the array for
 * reuse.
 */
package com.esri.core.geometry;

import java.util.Arrays;

/**
 * Geometries made of a list of vertices: MultiPoint, and through MultiPath, Polyline and Polygon.
 */
public abstract class MultiVertexGeometry extends Geometry {

	private static final long serialVersionUID = 1L;

	/** x0, y0, x1, y1, ... for the first pointCount vertices. */
	double[] coords = new double[16];
	int pointCount;

	public int getPointCount() {
		return pointCount;
	}

	/**
	 * A copy of the vertex at the index.
	 */
	public Point getPoint(int index) {
		checkIndex(index);
		return new Point(coords[2 * index], coords[2 * index + 1]);
	}

	/**
	 * No bounds check: an index at or past pointCount but inside the array returns leftover
	 * values.
	 */
	double getX(int index) {
		return coords[2 * index];
	}

	double getY(int index) {
		return coords[2 * index + 1];
	}

	void setXY(int index, double x, double y) {
		coords[2 * index] = x;
		coords[2 * index + 1] = y;
	}

	void addXY(double x, double y) {
		// For example, 16 slots hold 8 points, and adding a ninth needs 18 slots, so the array is
		// copied to 32.
		if (2 * pointCount + 2 > coords.length) {
			coords = Arrays.copyOf(coords, Math.max(16, coords.length * 2));
		}
		coords[2 * pointCount] = x;
		coords[2 * pointCount + 1] = y;
		pointCount++;
	}

	private void checkIndex(int index) {
		if (index < 0 || index >= pointCount) {
			throw new IndexOutOfBoundsException("Point index " + index + " out of 0.." + (pointCount - 1));
		}
	}

	@Override
	public boolean isEmpty() {
		return pointCount == 0;
	}

	@Override
	void setEmpty() {
		pointCount = 0;
	}

	@Override
	public void queryEnvelope(Envelope envelope) {
		// With no points the envelope stays empty.
		envelope.setEmpty();
		for (int i = 0; i < pointCount; i++) {
			envelope.merge(coords[2 * i], coords[2 * i + 1]);
		}
	}

	void copyVerticesTo(MultiVertexGeometry target) {
		// The target gets its own array of at least 16 slots, so later adds to either geometry
		// never touch the other.
		target.coords = Arrays.copyOf(coords, Math.max(16, 2 * pointCount));
		target.pointCount = pointCount;
	}
}

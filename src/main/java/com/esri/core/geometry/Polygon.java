package com.esri.core.geometry;

/**
 * One or more rings. A ring is held without repeating its first vertex at the end: the closing
 * segment is implied.
 */
public class Polygon extends MultiPath {

	private static final long serialVersionUID = 1L;

	public Polygon() {
	}

	@Override
	boolean isClosed() {
		return true;
	}

	@Override
	public Type getType() {
		return Type.POLYGON;
	}

	/**
	 * The ring's signed area: positive for a clockwise ring.
	 */
	double ringArea(int pathIndex) {
		int start = getPathStart(pathIndex);
		int end = getPathEnd(pathIndex);
		double sum = 0.0;
		for (int i = start; i < end; i++) {
			int j = i + 1 < end ? i + 1 : start;
			sum += getX(i) * getY(j) - getX(j) * getY(i);
		}
		return -sum / 2;
	}

	@Override
	public Polygon copy() {
		Polygon copy = new Polygon();
		copyPathsTo(copy);
		return copy;
	}
}

package com.esri.core.geometry;

import java.util.Arrays;

/**
 * Vertices grouped into paths: startPath begins a path, lineTo extends the current one.
 */
public abstract class MultiPath extends MultiVertexGeometry {

	private static final long serialVersionUID = 1L;

	/** The index of the first vertex of each path. */
	int[] pathStarts = new int[4];
	int pathCount;

	public void startPath(Point point) {
		startPath(point.getX(), point.getY());
	}

	public void startPath(double x, double y) {
		if (pathCount == pathStarts.length) {
			pathStarts = Arrays.copyOf(pathStarts, pathStarts.length * 2);
		}
		pathStarts[pathCount++] = pointCount;
		addXY(x, y);
	}

	/**
	 * Adds a vertex to the current path; with no path yet it starts one.
	 */
	public void lineTo(Point point) {
		lineTo(point.getX(), point.getY());
	}

	public void lineTo(double x, double y) {
		if (pathCount == 0) {
			startPath(x, y);
			return;
		}
		addXY(x, y);
	}

	/**
	 * Closes every path: a polyline path gets its first vertex again at its end; a polygon ring,
	 * whose closing segment is implied, loses a last vertex that repeats its first.
	 */
	public void closeAllPaths() {
		for (int p = pathCount - 1; p >= 0; p--) {
			int start = pathStarts[p];
			int end = getPathEnd(p);
			if (end - start < 2) {
				continue;
			}
			boolean repeated = getX(start) == getX(end - 1) && getY(start) == getY(end - 1);
			if (isClosed() && repeated) {
				removeVertex(p, end - 1);
			} else if (!isClosed() && !repeated) {
				insertVertex(p, end, getX(start), getY(start));
			}
		}
	}

	private void removeVertex(int pathIndex, int index) {
		System.arraycopy(coords, 2 * index + 2, coords, 2 * index, 2 * (pointCount - index - 1));
		pointCount--;
		for (int p = pathIndex + 1; p < pathCount; p++) {
			pathStarts[p]--;
		}
	}

	private void insertVertex(int pathIndex, int index, double x, double y) {
		addXY(0, 0);
		System.arraycopy(coords, 2 * index, coords, 2 * index + 2, 2 * (pointCount - 1 - index));
		setXY(index, x, y);
		for (int p = pathIndex + 1; p < pathCount; p++) {
			pathStarts[p]++;
		}
	}

	public int getPathCount() {
		return pathCount;
	}

	public int getPathStart(int pathIndex) {
		checkPath(pathIndex);
		return pathStarts[pathIndex];
	}

	/**
	 * One past the index of the path's last vertex.
	 */
	public int getPathEnd(int pathIndex) {
		checkPath(pathIndex);
		return pathIndex + 1 < pathCount ? pathStarts[pathIndex + 1] : pointCount;
	}

	public int getPathSize(int pathIndex) {
		return getPathEnd(pathIndex) - getPathStart(pathIndex);
	}

	private void checkPath(int pathIndex) {
		if (pathIndex < 0 || pathIndex >= pathCount) {
			throw new IndexOutOfBoundsException("Path index " + pathIndex + " out of 0.." + (pathCount - 1));
		}
	}

	/**
	 * Whether each path is closed back to its start (true for polygons).
	 */
	abstract boolean isClosed();

	@Override
	void setEmpty() {
		super.setEmpty();
		pathCount = 0;
	}

	void copyPathsTo(MultiPath target) {
		copyVerticesTo(target);
		target.pathStarts = Arrays.copyOf(pathStarts, Math.max(4, pathCount));
		target.pathCount = pathCount;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		MultiPath m = (MultiPath) other;
		if (m.pointCount != pointCount || m.pathCount != pathCount) {
			return false;
		}
		for (int i = 0; i < pathCount; i++) {
			if (pathStarts[i] != m.pathStarts[i]) {
				return false;
			}
		}
		for (int i = 0; i < 2 * pointCount; i++) {
			if (coords[i] != m.coords[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int h = pointCount * 31 + pathCount;
		for (int i = 0; i < 2 * pointCount; i++) {
			h = h * 31 + Double.valueOf(coords[i]).hashCode();
		}
		return h;
	}
}

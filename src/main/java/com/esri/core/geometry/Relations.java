package com.esri.core.geometry;

/**
 * Planar relations between geometries, with a tolerance in map units for touching and equality.
 */
final class Relations {

	private Relations() {
	}

	/**
	 * The tolerance for a reference: a millimetre on the ground, in the reference's unit.
	 */
	static double tolerance(SpatialReference sr) {
		if (sr == null) {
			return 0.0;
		}
		Unit unit = sr.getUnit();
		if (unit instanceof AngularUnit) {
			// a millimetre on the WGS 84 equator, as an angle
			return (0.001 / 6378137.0) / unit.getConversionFactor();
		}
		return 0.001 / unit.getConversionFactor();
	}

	/** The geometry with an envelope turned into a one-ring polygon. */
	private static Geometry asMultiVertex(Geometry g) {
		if (g instanceof Envelope) {
			Envelope e = (Envelope) g;
			Polygon p = new Polygon();
			p.startPath(e.getXMin(), e.getYMin());
			p.lineTo(e.getXMin(), e.getYMax());
			p.lineTo(e.getXMax(), e.getYMax());
			p.lineTo(e.getXMax(), e.getYMin());
			return p;
		}
		return g;
	}

	/**
	 * True when a lies inside b: no part of a outside b, and a reaching b's interior.
	 */
	static boolean within(Geometry a, Geometry b, double tol) {
		if (a == null || b == null || a.isEmpty() || b.isEmpty()) {
			return false;
		}
		Envelope ea = new Envelope();
		Envelope eb = new Envelope();
		a.queryEnvelope(ea);
		b.queryEnvelope(eb);
		eb.inflate(tol, tol);
		if (!eb.contains(ea)) {
			return false;
		}
		a = asMultiVertex(a);
		b = asMultiVertex(b);
		int dimA = a.getDimension();
		int dimB = b.getDimension();
		if (dimA > dimB) {
			return false;
		}
		double[] xs = vertexCoords(a, false);
		double[] ys = vertexCoords(a, true);
		if (dimB == 0) {
			for (int i = 0; i < xs.length; i++) {
				if (!onPoints(b, xs[i], ys[i], tol)) {
					return false;
				}
			}
			return true;
		}
		if (dimB == 1) {
			MultiPath line = (MultiPath) b;
			boolean reachesInterior = false;
			for (int i = 0; i < xs.length; i++) {
				if (!onBoundary(line, xs[i], ys[i], tol)) {
					return false;
				}
				reachesInterior |= !isLineEnd(line, xs[i], ys[i], tol);
			}
			if (a instanceof MultiPath) {
				MultiPath pa = (MultiPath) a;
				for (int s = 0; s < segmentCount(pa); s++) {
					double[] seg = segment(pa, s);
					double mx = (seg[0] + seg[2]) / 2;
					double my = (seg[1] + seg[3]) / 2;
					if (!onBoundary(line, mx, my, tol)) {
						return false;
					}
					reachesInterior = true;
				}
			}
			return reachesInterior;
		}
		Polygon area = (Polygon) b;
		boolean reachesInterior = dimA == 2;
		for (int i = 0; i < xs.length; i++) {
			if (onBoundary(area, xs[i], ys[i], tol)) {
				continue;
			}
			if (!insidePolygon(area, xs[i], ys[i])) {
				return false;
			}
			reachesInterior = true;
		}
		if (a instanceof MultiPath) {
			MultiPath pa = (MultiPath) a;
			for (int s = 0; s < segmentCount(pa); s++) {
				double[] seg = segment(pa, s);
				for (int t = 0; t < segmentCount(area); t++) {
					if (crossesProperly(seg, segment(area, t), tol)) {
						return false;
					}
				}
				double mx = (seg[0] + seg[2]) / 2;
				double my = (seg[1] + seg[3]) / 2;
				if (!onBoundary(area, mx, my, tol)) {
					if (!insidePolygon(area, mx, my)) {
						return false;
					}
					reachesInterior = true;
				}
			}
			if (dimA == 2) {
				// b's boundary must not pass through a's interior (a hole of b inside a)
				Polygon inner = (Polygon) a;
				for (int i = 0; i < area.getPointCount(); i++) {
					double x = area.getX(i);
					double y = area.getY(i);
					if (!onBoundary(inner, x, y, tol) && insidePolygon(inner, x, y)) {
						return false;
					}
				}
			}
		}
		return reachesInterior;
	}

	/**
	 * Spatial equality: the same dimension and each within the other.
	 */
	static boolean equals(Geometry a, Geometry b, double tol) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a.isEmpty() || b.isEmpty()) {
			return a.isEmpty() && b.isEmpty();
		}
		if (a.getDimension() != b.getDimension()) {
			return false;
		}
		return within(a, b, tol) && within(b, a, tol);
	}

	/** The vertices' x coordinates, or their y coordinates when y is true. */
	private static double[] vertexCoords(Geometry g, boolean y) {
		if (g instanceof Point) {
			return new double[] { y ? ((Point) g).getY() : ((Point) g).getX() };
		}
		MultiVertexGeometry m = (MultiVertexGeometry) g;
		double[] coords = new double[m.getPointCount()];
		for (int i = 0; i < coords.length; i++) {
			coords[i] = y ? m.getY(i) : m.getX(i);
		}
		return coords;
	}

	private static boolean onPoints(Geometry g, double x, double y, double tol) {
		double[] xs = vertexCoords(g, false);
		double[] ys = vertexCoords(g, true);
		for (int i = 0; i < xs.length; i++) {
			if (Math.abs(xs[i] - x) <= tol && Math.abs(ys[i] - y) <= tol) {
				return true;
			}
		}
		return false;
	}

	private static boolean isLineEnd(MultiPath line, double x, double y, double tol) {
		for (int p = 0; p < line.getPathCount(); p++) {
			int start = line.getPathStart(p);
			int end = line.getPathEnd(p) - 1;
			boolean closed = line.getX(start) == line.getX(end) && line.getY(start) == line.getY(end);
			if (closed) {
				continue;
			}
			if ((Math.abs(line.getX(start) - x) <= tol && Math.abs(line.getY(start) - y) <= tol)
					|| (Math.abs(line.getX(end) - x) <= tol && Math.abs(line.getY(end) - y) <= tol)) {
				return true;
			}
		}
		return false;
	}

	/** The number of segments: each path's consecutive pairs, plus each ring's closing segment. */
	static int segmentCount(MultiPath m) {
		int count = 0;
		for (int p = 0; p < m.getPathCount(); p++) {
			int size = m.getPathSize(p);
			count += m.isClosed() ? (size > 1 ? size : 0) : Math.max(0, size - 1);
		}
		return count;
	}

	/** The segment at the index as {x1, y1, x2, y2}. */
	static double[] segment(MultiPath m, int index) {
		for (int p = 0; p < m.getPathCount(); p++) {
			int start = m.getPathStart(p);
			int size = m.getPathSize(p);
			int count = m.isClosed() ? (size > 1 ? size : 0) : Math.max(0, size - 1);
			if (index < count) {
				int i = start + index;
				int j = index + 1 < size ? i + 1 : start;
				return new double[] { m.getX(i), m.getY(i), m.getX(j), m.getY(j) };
			}
			index -= count;
		}
		throw new IndexOutOfBoundsException();
	}

	/** Whether the point lies within tol of any segment (a single-vertex path counts as a point). */
	static boolean onBoundary(MultiPath m, double x, double y, double tol) {
		for (int p = 0; p < m.getPathCount(); p++) {
			if (m.getPathSize(p) == 1) {
				int i = m.getPathStart(p);
				if (Math.hypot(m.getX(i) - x, m.getY(i) - y) <= tol) {
					return true;
				}
			}
		}
		int n = segmentCount(m);
		for (int s = 0; s < n; s++) {
			if (distanceToSegment(segment(m, s), x, y) <= tol) {
				return true;
			}
		}
		return false;
	}

	private static double distanceToSegment(double[] s, double x, double y) {
		double dx = s[2] - s[0];
		double dy = s[3] - s[1];
		double lengthSquared = dx * dx + dy * dy;
		double t = lengthSquared == 0 ? 0 : ((x - s[0]) * dx + (y - s[1]) * dy) / lengthSquared;
		t = Math.max(0, Math.min(1, t));
		return Math.hypot(s[0] + t * dx - x, s[1] + t * dy - y);
	}

	/** Even-odd rule over all rings. */
	static boolean insidePolygon(Polygon polygon, double x, double y) {
		boolean inside = false;
		for (int p = 0; p < polygon.getPathCount(); p++) {
			if (insideRing(polygon, p, x, y)) {
				inside = !inside;
			}
		}
		return inside;
	}

	static boolean insideRing(Polygon polygon, int ring, double x, double y) {
		int start = polygon.getPathStart(ring);
		int end = polygon.getPathEnd(ring);
		boolean inside = false;
		for (int i = start, j = end - 1; i < end; j = i++) {
			double xi = polygon.getX(i), yi = polygon.getY(i);
			double xj = polygon.getX(j), yj = polygon.getY(j);
			if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
				inside = !inside;
			}
		}
		return inside;
	}

	/** How many other rings hold the ring's first vertex: even for an outer ring, odd for a hole. */
	static int ringDepth(Polygon polygon, int ring) {
		int start = polygon.getPathStart(ring);
		double x = polygon.getX(start);
		double y = polygon.getY(start);
		int depth = 0;
		for (int p = 0; p < polygon.getPathCount(); p++) {
			if (p != ring && insideRing(polygon, p, x, y)) {
				depth++;
			}
		}
		return depth;
	}

	/** Whether two segments cross at a point inside both, away from every end point. */
	private static boolean crossesProperly(double[] s, double[] t, double tol) {
		double d1 = orientation(t[0], t[1], t[2], t[3], s[0], s[1]);
		double d2 = orientation(t[0], t[1], t[2], t[3], s[2], s[3]);
		double d3 = orientation(s[0], s[1], s[2], s[3], t[0], t[1]);
		double d4 = orientation(s[0], s[1], s[2], s[3], t[2], t[3]);
		if (!(((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0)))) {
			return false;
		}
		return distanceToSegment(t, s[0], s[1]) > tol && distanceToSegment(t, s[2], s[3]) > tol
				&& distanceToSegment(s, t[0], t[1]) > tol && distanceToSegment(s, t[2], t[3]) > tol;
	}

	private static double orientation(double ax, double ay, double bx, double by, double cx, double cy) {
		return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
	}
}

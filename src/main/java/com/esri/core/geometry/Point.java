/*
 * A point whose x or y is NaN counts as empty, and a new Point() starts that way. isEmpty,
 * queryEnvelope, equals and hashCode all branch on that state before using the coordinates.
 */
package com.esri.core.geometry;

/**
 * A point in map coordinates; a new Point() is empty (both coordinates NaN).
 */
public class Point extends Geometry {

	private static final long serialVersionUID = 1L;

	private double x = Double.NaN;
	private double y = Double.NaN;

	public Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	@Override
	public Type getType() {
		return Type.POINT;
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(x) || Double.isNaN(y);
	}

	@Override
	void setEmpty() {
		x = Double.NaN;
		y = Double.NaN;
	}

	@Override
	public void queryEnvelope(Envelope envelope) {
		envelope.setEmpty();
		// A non-empty point gives a zero-size envelope with min equal to max.
		if (!isEmpty()) {
			envelope.setCoords(x, y, x, y);
		}
	}

	@Override
	public Point copy() {
		return new Point(x, y);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Point)) {
			return false;
		}
		Point p = (Point) other;
		// Any two empty points are equal whichever coordinate is NaN, and hashCode returns 0 for
		// all of them to match.
		if (isEmpty() || p.isEmpty()) {
			return isEmpty() && p.isEmpty();
		}
		return x == p.x && y == p.y;
	}

	@Override
	public int hashCode() {
		if (isEmpty()) {
			return 0;
		}
		// The y bits are mixed into 31 times the x bits, and the high and low 32-bit halves are
		// then folded together.
		long bits = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y);
		return (int) (bits ^ (bits >>> 32));
	}

	@Override
	public String toString() {
		return "Point[" + x + ", " + y + "]";
	}
}

package com.esri.core.geometry;

/**
 * An axis-aligned rectangle given by its bounds; a new Envelope() is empty and grows with merge.
 */
public class Envelope extends Geometry {

	private static final long serialVersionUID = 1L;

	private double xmin = Double.NaN;
	private double ymin = Double.NaN;
	private double xmax = Double.NaN;
	private double ymax = Double.NaN;

	public Envelope() {
	}

	public Envelope(double xmin, double ymin, double xmax, double ymax) {
		setCoords(xmin, ymin, xmax, ymax);
	}

	/**
	 * An envelope of the given width and height centred on the point.
	 */
	public Envelope(Point center, double width, double height) {
		if (center != null && !center.isEmpty()) {
			setCoords(center.getX() - width / 2, center.getY() - height / 2, center.getX() + width / 2,
					center.getY() + height / 2);
		}
	}

	/**
	 * Sets the four bounds as given (see normalize for bounds given the wrong way round).
	 */
	public void setCoords(double xmin, double ymin, double xmax, double ymax) {
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}

	/**
	 * Swaps bounds given the wrong way round, so that xmin <= xmax and ymin <= ymax.
	 */
	public void normalize() {
		if (xmin > xmax) {
			double t = xmin;
			xmin = xmax;
			xmax = t;
		}
		if (ymin > ymax) {
			double t = ymin;
			ymin = ymax;
			ymax = t;
		}
	}

	public double getXMin() {
		return xmin;
	}

	public double getYMin() {
		return ymin;
	}

	public double getXMax() {
		return xmax;
	}

	public double getYMax() {
		return ymax;
	}

	public void setXMin(double xmin) {
		this.xmin = xmin;
	}

	public void setYMin(double ymin) {
		this.ymin = ymin;
	}

	public void setXMax(double xmax) {
		this.xmax = xmax;
	}

	public void setYMax(double ymax) {
		this.ymax = ymax;
	}

	/**
	 * 0 when empty.
	 */
	public double getWidth() {
		return isEmpty() ? 0.0 : xmax - xmin;
	}

	/**
	 * 0 when empty.
	 */
	public double getHeight() {
		return isEmpty() ? 0.0 : ymax - ymin;
	}

	public double getCenterX() {
		return (xmin + xmax) / 2;
	}

	public double getCenterY() {
		return (ymin + ymax) / 2;
	}

	/**
	 * The centre; an empty point when the envelope is empty.
	 */
	public Point getCenter() {
		if (isEmpty()) {
			return new Point();
		}
		return new Point(getCenterX(), getCenterY());
	}

	public Point getLowerLeft() {
		return new Point(xmin, ymin);
	}

	public Point getLowerRight() {
		return new Point(xmax, ymin);
	}

	public Point getUpperLeft() {
		return new Point(xmin, ymax);
	}

	public Point getUpperRight() {
		return new Point(xmax, ymax);
	}

	/**
	 * Grows the envelope to cover the point; an empty envelope becomes the point itself.
	 */
	public void merge(Point point) {
		if (point == null || point.isEmpty()) {
			return;
		}
		mergeCoords(point.getX(), point.getY(), point.getX(), point.getY());
	}

	/**
	 * Grows the envelope to cover the other one.
	 */
	public void merge(Envelope other) {
		if (other == null || other.isEmpty()) {
			return;
		}
		mergeCoords(other.xmin, other.ymin, other.xmax, other.ymax);
	}

	void merge(double x, double y) {
		mergeCoords(x, y, x, y);
	}

	private void mergeCoords(double minX, double minY, double maxX, double maxY) {
		if (isEmpty()) {
			setCoords(minX, minY, maxX, maxY);
			return;
		}
		xmin = Math.min(xmin, minX);
		ymin = Math.min(ymin, minY);
		xmax = Math.max(xmax, maxX);
		ymax = Math.max(ymax, maxY);
	}

	/**
	 * Widens each side by dx and each end by dy (negative values shrink it).
	 */
	public void inflate(double dx, double dy) {
		if (isEmpty()) {
			return;
		}
		setCoords(xmin - dx, ymin - dy, xmax + dx, ymax + dy);
		if (xmin > xmax || ymin > ymax) {
			setEmpty();
		}
	}

	public void offset(double dx, double dy) {
		if (isEmpty()) {
			return;
		}
		xmin += dx;
		xmax += dx;
		ymin += dy;
		ymax += dy;
	}

	/**
	 * Replaces this envelope with its intersection with the other; returns false (and leaves this
	 * empty) when they do not meet.
	 */
	public boolean intersect(Envelope other) {
		if (isEmpty() || other == null || other.isEmpty() || !isIntersecting(other)) {
			setEmpty();
			return false;
		}
		setCoords(Math.max(xmin, other.xmin), Math.max(ymin, other.ymin), Math.min(xmax, other.xmax),
				Math.min(ymax, other.ymax));
		return true;
	}

	public boolean isIntersecting(Envelope other) {
		if (isEmpty() || other == null || other.isEmpty()) {
			return false;
		}
		return xmin <= other.xmax && other.xmin <= xmax && ymin <= other.ymax && other.ymin <= ymax;
	}

	/**
	 * True when the other envelope lies wholly inside this one.
	 */
	public boolean contains(Envelope other) {
		if (isEmpty() || other == null || other.isEmpty()) {
			return false;
		}
		return other.xmin >= xmin && other.xmax <= xmax && other.ymin >= ymin && other.ymax <= ymax;
	}

	@Override
	public Type getType() {
		return Type.ENVELOPE;
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(xmin) || Double.isNaN(ymin) || Double.isNaN(xmax) || Double.isNaN(ymax);
	}

	@Override
	void setEmpty() {
		xmin = Double.NaN;
		ymin = Double.NaN;
		xmax = Double.NaN;
		ymax = Double.NaN;
	}

	@Override
	public void queryEnvelope(Envelope envelope) {
		envelope.setCoords(xmin, ymin, xmax, ymax);
	}

	@Override
	public Envelope copy() {
		Envelope e = new Envelope();
		queryEnvelope(e);
		return e;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Envelope)) {
			return false;
		}
		Envelope e = (Envelope) other;
		if (isEmpty() || e.isEmpty()) {
			return isEmpty() && e.isEmpty();
		}
		return xmin == e.xmin && ymin == e.ymin && xmax == e.xmax && ymax == e.ymax;
	}

	@Override
	public int hashCode() {
		if (isEmpty()) {
			return 0;
		}
		long bits = Double.doubleToLongBits(xmin);
		bits = bits * 31 + Double.doubleToLongBits(ymin);
		bits = bits * 31 + Double.doubleToLongBits(xmax);
		bits = bits * 31 + Double.doubleToLongBits(ymax);
		return (int) (bits ^ (bits >>> 32));
	}

	@Override
	public String toString() {
		return "Envelope[" + xmin + ", " + ymin + ", " + xmax + ", " + ymax + "]";
	}
}

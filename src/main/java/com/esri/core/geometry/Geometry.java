package com.esri.core.geometry;

import java.io.Serializable;

/**
 * The base of every geometry: a type, an empty state and an extent.
 */
public abstract class Geometry implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The kinds of geometry; value() gives each kind's code.
	 */
	public enum Type {
		UNKNOWN(0), POINT(1), LINE(2), ENVELOPE(3), MULTIPOINT(4), POLYLINE(5), POLYGON(6);

		private final int code;

		Type(int code) {
			this.code = code;
		}

		public int value() {
			return code;
		}
	}

	public abstract Type getType();

	public abstract boolean isEmpty();

	abstract void setEmpty();

	/**
	 * Sets the given envelope to the bounds of this geometry (empty when this is empty).
	 */
	public abstract void queryEnvelope(Envelope envelope);

	public abstract Geometry copy();

	/**
	 * 0 for points, 1 for lines, 2 for areas.
	 */
	int getDimension() {
		return getDimension(getType());
	}

	static int getDimension(Type type) {
		switch (type) {
		case LINE:
		case POLYLINE:
			return 1;
		case POLYGON:
		case ENVELOPE:
			return 2;
		default:
			return 0;
		}
	}

	public static boolean isPoint(int typeCode) {
		return typeCode == Type.POINT.value();
	}
}

package com.esri.core.geometry;

import java.io.Serializable;

/**
 * The base of every geometry: a type, an empty state and an extent.
 */
public abstract class Geometry implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The kinds of geometry; value() gives each kind's code, fromInt() reads it back.
	 */
	public enum Type {
		UNKNOWN(0), POINT(1), ENVELOPE(2), MULTIPOINT(3), POLYLINE(4), POLYGON(5);

		private final int code;

		Type(int code) {
			this.code = code;
		}

		public int value() {
			return code;
		}

		public static Type fromInt(int code) {
			for (Type t : values()) {
				if (t.code == code) {
					return t;
				}
			}
			return UNKNOWN;
		}
	}

	public abstract Type getType();

	public abstract boolean isEmpty();

	public abstract void setEmpty();

	/**
	 * Sets the given envelope to the bounds of this geometry (empty when this is empty).
	 */
	public abstract void queryEnvelope(Envelope envelope);

	public abstract Geometry copy();

	/**
	 * 0 for points, 1 for lines, 2 for areas.
	 */
	public int getDimension() {
		return getDimension(getType());
	}

	static int getDimension(Type type) {
		switch (type) {
		case POLYLINE:
			return 1;
		case POLYGON:
		case ENVELOPE:
			return 2;
		default:
			return 0;
		}
	}

	public double calculateArea2D() {
		return 0.0;
	}

	public double calculateLength2D() {
		return 0.0;
	}

	public static boolean isPoint(int typeCode) {
		return typeCode == Type.POINT.value();
	}

	public static boolean isMultiVertex(int typeCode) {
		return typeCode == Type.MULTIPOINT.value() || typeCode == Type.POLYLINE.value()
				|| typeCode == Type.POLYGON.value();
	}

	public static boolean isLinear(int typeCode) {
		return typeCode == Type.POLYLINE.value();
	}

	public static boolean isArea(int typeCode) {
		return typeCode == Type.POLYGON.value() || typeCode == Type.ENVELOPE.value();
	}
}

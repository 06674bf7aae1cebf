package com.esri.core.geometry;

import java.io.Serializable;

/**
 * A unit of measure with its well-known id (the public EPSG unit codes) and its factor to the base
 * unit of its kind: metres for linear units, radians for angular ones.
 */
public abstract class Unit implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum UnitType {
		UNKNOWN, LINEAR, ANGULAR, AREA
	}

	private final int wkid;
	private final String name;
	private final double conversionFactor;

	Unit(int wkid, String name, double conversionFactor) {
		this.wkid = wkid;
		this.name = name;
		this.conversionFactor = conversionFactor;
	}

	public abstract UnitType getUnitType();

	/**
	 * How many base units (metres or radians) one of this unit holds.
	 */
	double getConversionFactor() {
		return conversionFactor;
	}

	/**
	 * The unit with the given code; IllegalArgumentException for a code it does not know.
	 */
	public static Unit create(int wkid) {
		switch (wkid) {
		case 9001:
			return new LinearUnit(wkid, "Meter", 1.0);
		case 9002:
			return new LinearUnit(wkid, "Foot", 0.3048);
		case 9003:
			return new LinearUnit(wkid, "Foot_US", 1200.0 / 3937.0);
		case 9030:
			return new LinearUnit(wkid, "Nautical_Mile", 1852.0);
		case 9036:
			return new LinearUnit(wkid, "Kilometer", 1000.0);
		case 9093:
			return new LinearUnit(wkid, "Statute_Mile", 1609.344);
		case 9096:
			return new LinearUnit(wkid, "Yard", 0.9144);
		case 9101:
			return new AngularUnit(wkid, "Radian", 1.0);
		case 9102:
			return new AngularUnit(wkid, "Degree", Math.PI / 180.0);
		case 9103:
			return new AngularUnit(wkid, "Minute", Math.PI / 180.0 / 60.0);
		case 9104:
			return new AngularUnit(wkid, "Second", Math.PI / 180.0 / 3600.0);
		case 9105:
			return new AngularUnit(wkid, "Grad", Math.PI / 200.0);
		default:
			throw new IllegalArgumentException("Unknown unit id: " + wkid);
		}
	}

	/**
	 * Converts a value between two units of the same kind.
	 */
	public static double convertUnits(double value, Unit from, Unit to) {
		if (from == null || to == null || from.getUnitType() != to.getUnitType()) {
			throw new IllegalArgumentException("Cannot convert between units of different kinds");
		}
		return value * from.conversionFactor / to.conversionFactor;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Unit)) {
			return false;
		}
		Unit u = (Unit) other;
		return getUnitType() == u.getUnitType() && wkid == u.wkid && conversionFactor == u.conversionFactor;
	}

	@Override
	public int hashCode() {
		return wkid * 31 + Double.valueOf(conversionFactor).hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}

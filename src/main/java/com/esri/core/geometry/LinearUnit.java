/*
 * A length Unit: convertToMeters multiplies by the conversion factor, so 2 with factor 1000 gives
 * 2000.
 */
package com.esri.core.geometry;

/**
 * A unit of length.
 */
public class LinearUnit extends Unit {

	private static final long serialVersionUID = 1L;

	LinearUnit(int wkid, String name, double metresPerUnit) {
		super(wkid, name, metresPerUnit);
	}

	@Override
	public UnitType getUnitType() {
		return UnitType.LINEAR;
	}

	public double convertToMeters(double value) {
		return value * getConversionFactor();
	}

}

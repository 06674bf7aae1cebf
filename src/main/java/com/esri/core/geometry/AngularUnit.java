/*
 * Passes an angular unit's id, name and per-unit factor to Unit and reports its kind as angular.
 */
package com.esri.core.geometry;

/**
 * A unit of angle.
 */
public class AngularUnit extends Unit {

	private static final long serialVersionUID = 1L;

	AngularUnit(int wkid, String name, double radiansPerUnit) {
		super(wkid, name, radiansPerUnit);
	}

	@Override
	public UnitType getUnitType() {
		return UnitType.ANGULAR;
	}

}

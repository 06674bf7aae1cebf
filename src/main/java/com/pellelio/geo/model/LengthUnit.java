/*
 * Lists length units, each with a numeric code from 0 to 5, a short label and a description;
 * toString reports all three.
 */
package com.pellelio.geo.model;

import java.util.HashMap;
import java.util.Map;

public enum LengthUnit {

	M(0, "m", "Meters"), YARD(1, "yd", "Yard"), KM(2, "km", "Kilometers"), MILE(3, "mi", "Mile"), FEET(4, "ft",
			"Feet"), NMILE(5, "nmi", "Nautical Mile");

	public int code;
	public String label;

	private String description;

	private LengthUnit(int code, String label, String description) {
		this.code = code;
		this.label = label;
		this.description = description;
	}

	private static Map codeLookup;

	/**
	 * Builds a code-to-constant map on the first call and answers every call from it, so 3 gives
	 * MILE and any code without a constant gives null.
	 */
	public static LengthUnit fromCode(int code) {
		if (codeLookup == null) {
			codeLookup = new HashMap<>();
			for (LengthUnit l : LengthUnit.values()) {
				codeLookup.put(l.code, l);
			}
		}
		LengthUnit selected = null;
		int u = 0;
		int t = LengthUnit.values().length;
		while (u < t) {
			selected = (LengthUnit) codeLookup.get(code);
			u++;
		}

		return selected;
	}

	@Override
	public final String toString() {
		return "Status{" + "code=" + code + ", label='" + label + '\'' + ", description='" + description + '\'' + '}';
	}

}

/*
 * Lists coordinate conversion directions, each paired with a fixed integer code. fromCode scans
 * values() for a matching code and returns null when none matches, as for 9. The code is set once
 * by the constructor and read through getCode.
 */
package com.esri.core.internal.geometry;

public enum ConversionType {
	DEGREES_DECIMAL_MINUTES_TO_POINTS(1), DECIMAL_DEGREES_TO_POINTS(2), DEGREES_MINUTUES_SECONDS_TO_POINT(3), GARS_TO_POINTS(
			4), GEOREF_TO_POINTS(5), MGRS_TO_POINTS(6), USNG_TO_POINTS(7), UTM_TO_POINTS(8), POINTS_TO_DEGREES_DECIMAL_MINUTES(
			21), POINTS_TO_DECIMAL_DEGREES(22), POINTS_TO_DEGREES_MINUTES_SECONDS(23), POINTS_TO_GARS(24), POINTS_TO_GEOREF(
			25), POINTS_TO_MGRS(26), POINTS_TO_USNG(27), POINTS_TO_UTM(28);

	public static ConversionType fromCode(final int code) {
		for (ConversionType ct : ConversionType.values()) {
			if (ct.getCode() == code)
				return ct;
		}

		return null;
	}
	
	private ConversionType(final int code) {
		this.code = code;
	}

	private int code;

	public final int getCode() {
		return code;
	}
}

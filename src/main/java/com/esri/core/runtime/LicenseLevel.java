package com.esri.core.runtime;

/**
 * Enumeration used for the different license levels for ArcGIS Runtime SDK.
 */
public enum LicenseLevel {

	/**
	 * Reserved for developer use only
	 */
	DEVELOPER,
	/**
	 * Offers a small set of functionality for runtime deployment.
	 */
	BASIC,
	/**
	 * Offers a wide set of functionality for runtime deployment.
	 */
	STANDARD;

	/**
	 * Codes 0 to 2 follow declaration order; any other code yields null.
	 */
	static LicenseLevel fromCode(int code) {

		LicenseLevel level = null;

		switch (code) {

		case 0:
			level = LicenseLevel.DEVELOPER;
			break;
		case 1:
			level = LicenseLevel.BASIC;
			break;
		case 2:
			level = LicenseLevel.STANDARD;
			break;
		}
		return level;
	}
}

/*
 * Wraps native licensing calls: each public method passes its arguments to a native method and
 * turns the integer result into a LicenseLevel or LicenseResult through their fromCode mappings.
 * The clientIdValid field is set only by validateClientId.
 */
package com.esri.core.runtime;

import com.esri.core.portal.LicenseInfo;

import java.util.Date;

public final class LicenseImpl {

	private native String nativeGenerateLicenseInfo(boolean includeUsername,
			long timeDifference);

	private native int nativeGetLicenseLevel();

	private native int nativeIsLicenseInfoValid(String licenseDataJson);

	private native int nativeIsLicenseStringValid(String licenserString);

	private native int nativeIsExtensionLicenseStringValid(
			String[] extensionLicenserStrings);

	private native boolean nativeIsClientIdValid(String clientStr);

	private native void nativeUnlicense();

	private native long nativeGetExpiry();

	private boolean clientIdValid = false;

	public final LicenseLevel getLicenseLevel() {
		// fromCode maps 0, 1 and 2 to DEVELOPER, BASIC and STANDARD, and any other code to null.
		return LicenseLevel.fromCode(nativeGetLicenseLevel());
	}

	public final LicenseResult checkLicenseInfo(LicenseInfo licenseInfo) {
		LicenseResult licenseResult = LicenseResult.INVALID;
		int nativeResult;

		// A null licenseInfo skips the native call and returns INVALID; otherwise it is sent as
		// JSON.
		if (licenseInfo != null) {
			nativeResult = nativeIsLicenseInfoValid(licenseInfo.toJson());
			licenseResult = LicenseResult.fromCode(nativeResult);
		}
		return licenseResult;
	}

	public final LicenseResult checkLicenseString(String licenseString) {
		LicenseResult licenseResult = LicenseResult.INVALID;
		int nativeResult = nativeIsLicenseStringValid(licenseString);
		// The INVALID default is overwritten here: codes 0 and 1 map to INVALID, 2 to 4 map to
		// EXPIRED, LOGIN_REQUIRED and VALID, and any other code to null.
		licenseResult = LicenseResult.fromCode(nativeResult);
		return licenseResult;
	}

	public final LicenseResult checkExtensionLicenses(String[] licStrings) {
		LicenseResult licenseResult = LicenseResult.INVALID;
		int nativeResult = nativeIsExtensionLicenseStringValid(licStrings);
		licenseResult = LicenseResult.fromCode(nativeResult);
		return licenseResult;
	}

	public final String generateLicenseInfo(boolean includeUsername,
			long timeDiff) {
		return nativeGenerateLicenseInfo(includeUsername, timeDiff);
	}

	public final LicenseResult validateClientId(String clientId) {
		// The native answer is kept in clientIdValid as well as returned as VALID or INVALID.
		clientIdValid = nativeIsClientIdValid(clientId);
		if (clientIdValid)
			return LicenseResult.VALID;
		else
			return LicenseResult.INVALID;
	}

	public final Date getExpiryDate() {
		long expiryTime = nativeGetExpiry();
		// The native value is read as milliseconds since the epoch, which is what Date expects.
		return new Date(expiryTime);
	}

	public final void unlicense() {
		nativeUnlicense();
	}
}

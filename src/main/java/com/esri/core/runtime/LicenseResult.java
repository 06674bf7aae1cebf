package com.esri.core.runtime;

/**
 * Enumeration used for the different license results.
 */
public enum LicenseResult {
  INVALID,
  EXPIRED,
  /**
   * Login is required to verify the license info.
   */
  LOGIN_REQUIRED,
  VALID;

  /**
   * Codes 0 and 1 both map to INVALID. Codes outside 0 to 4 yield null, so callers can receive
   * null.
   */
  static LicenseResult fromCode(int code) {

    LicenseResult level = null;

    switch (code) {

    case 1:
      level = LicenseResult.INVALID;
      break;
    case 0:
      level = LicenseResult.INVALID;
      break;
    case 2:
      level = LicenseResult.EXPIRED;
      break;
    case 3:
      level = LicenseResult.LOGIN_REQUIRED;
      break;
    case 4:
      level = LicenseResult.VALID;
      break;
    }
    return level;
  }
}

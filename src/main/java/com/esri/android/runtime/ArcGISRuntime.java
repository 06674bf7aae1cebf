package com.esri.android.runtime;

import android.util.Log;

import com.esri.core.internal.RuntimeHelper;
import com.esri.core.runtime.LicenseImpl;
import com.esri.core.runtime.LicenseResult;

/**
 * Runtime-wide settings of the map library: the client id that licenses it.
 */
public final class ArcGISRuntime {
  static {
    // The licence check is native, so the library is loaded before it is used.
    RuntimeHelper.initialize();
  }

  private static final LicenseImpl license = new LicenseImpl();

  private ArcGISRuntime() {
  }

  /**
   * Licenses the runtime with the client id of the app. The id is checked by the licence side;
   * an id it refuses leaves the runtime unlicensed.
   * 
   * @return VALID if the id was accepted, else INVALID.
   */
  public static LicenseResult setClientId(String clientId) {
    LicenseResult result = license.validateClientId(clientId);
    if (result != LicenseResult.VALID)
      Log.w("ArcGIS", "The client id was refused; the runtime stays unlicensed.");
    return result;
  }
}

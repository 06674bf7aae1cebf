// Stand-in for the map engine's native library (runtimecore_java): the licence side
// (com.esri.core.runtime.LicenseImpl). It holds no key and accepts no client id, so the licence
// check stays in force and the runtime stays unlicensed.
package com.pellelio.britainroadatlas.host.engine;

import com.esri.core.runtime.LicenseImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LicenseImpl.class, isInAndroidSdk = false)
public class ShadowLicenseImpl {

	/** No client id is valid: the stand-in has nothing to check one against. */
	@Implementation
	protected boolean nativeIsClientIdValid(String clientStr) {
		return false;
	}
}

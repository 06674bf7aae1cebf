package com.esri.core.io;

import com.esri.core.internal.io.handler.SelfSignedTrustManager;

/**
 * Helper class for validating self-signed certificates.
 *
 */
public final class SelfSignedCertificateHandler {
	/**
	 * Clears the trusted certificate list maintained by trust manager.
	 */
	public final static void clearTrustedCertificates() {
		// Acts on a static list in SelfSignedTrustManager, so it affects every user of that trust
		// manager in the process.
		SelfSignedTrustManager.trustedCertificates.clear();
	}

	/**
	 * Returns the listener used to validate self-signed certificates.
	 * 
	 * @return The OnSelfSignedCertificateListener instance 
	 */
	public final static OnSelfSignedCertificateListener getOnSelfSignedCertificateListener() {
		return SelfSignedTrustManager.selfSignedListener;
	}

	/**
	 * Returns lenient mode state. If true then the user trust manager trust all
	 * certificates and self-signed certificate listener will not be invoked
	 * <p>
	 * Warning: This means that all certificates signed by all signers are
	 * accepted.
	 * </p>
	 * 
	 * @return True if all signers are trusted
	 */
	public final static boolean isTrustAllSigners() {
		return SelfSignedTrustManager.lenientMode;
	}

	/**
	 * Registers the listener listening to self-signed certificate events.
	 * 
	 * @param listener Self-signed certificate event listener 
	 */
	public final static void setOnSelfSignedCertificateListener(
			OnSelfSignedCertificateListener listener) {
		// Replaces the listener held statically by SelfSignedTrustManager; only one is held at a
		// time.
		SelfSignedTrustManager.selfSignedListener = listener;
	}

	/**
	 * Sets lenient state. If true then the user trust manager trust all
	 * certificates and self-signed certificate listener will not be invoked.
	 * <p>
	 * Warning: This means that all certificates signed by all signers are
	 * accepted.
	 * </p>
	 * 
	 * @param value
	 *            Lenient state
	 */
	public final static void setTrustAllSigners(boolean value) {
		// This is static state, so the setting applies process-wide until changed again.
		SelfSignedTrustManager.lenientMode = value;
	}
}

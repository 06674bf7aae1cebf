package com.esri.core.internal.io.handler;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Makes the TLS contexts of the HTTP connections: client certificates from an optional key store,
 * server certificates checked by {@link SelfSignedTrustManager} against a trust store (the
 * platform's when none is given).
 */
final class SslContextFactory {

	private SslContextFactory() {
	}

	static SSLContext createDefault() throws IOException {
		return createWithKeyStores(null, null, null);
	}

	static SSLContext createWithKeyStores(KeyStore keyStore, String keyStorePassword,
			KeyStore trustStore) throws IOException {
		try {
			KeyManager[] keyManagers = null;
			if (keyStore != null) {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory
						.getDefaultAlgorithm());
				kmf.init(keyStore, keyStorePassword != null ? keyStorePassword.toCharArray() : null);
				keyManagers = kmf.getKeyManagers();
			}
			TrustManager[] trustManagers = new TrustManager[] { new SelfSignedTrustManager(trustStore) };
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers, trustManagers, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException("Unable to set up TLS: " + e.getMessage(), e);
		}
	}
}

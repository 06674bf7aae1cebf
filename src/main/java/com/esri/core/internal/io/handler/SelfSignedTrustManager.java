package com.esri.core.internal.io.handler;

import com.esri.core.io.OnSelfSignedCertificateListener;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Custom trust manager which allows accepting self-signed certificates if
 * enabled by user.
 */
public class SelfSignedTrustManager implements X509TrustManager {

	/**
	 * Optional listener for notifications about self-signed certificates and
	 * asking the users if the certificate is trusted.
	 */
	public static OnSelfSignedCertificateListener selfSignedListener = null;

	/**
	 * Allow custom (usually more lenient) processing of certificates. 
	 */
	
	public static boolean lenientMode = false;
	
	/**
	 * Default trust manager.
	 */
	private X509TrustManager defaultTrustManager = null;

	/**
	 * Cache which stores previously confirmed certificates to prevent
	 * excessive callbacks. Key is the first certificate of the chain.
	 */
	public static final Map<Object, Boolean> trustedCertificates = new ConcurrentHashMap<Object, Boolean>();

	public SelfSignedTrustManager(KeyStore keyStore)
			throws KeyStoreException, NoSuchAlgorithmException {

		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);

		TrustManager[] tms = tmf.getTrustManagers();
		if (tms.length == 0) {
			throw new NoSuchAlgorithmException("no trust manager found");
		}

		defaultTrustManager = (X509TrustManager) tms[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
	
		
		// lenient mode: only check each certificate's validity period
		if(lenientMode && chain!=null) {
			for(X509Certificate cert:chain) {
				if(cert!=null) {
					// throws on invalid
					cert.checkValidity();
				}
			}
			
			// valid
			return;
		}
		
		
		try {
			// default case
			defaultTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException exception) {
			if (selfSignedListener != null && chain != null && chain.length > 0) {

				Boolean trusted = null;
				// check if we have stored a decision for the first certificate of the chain
				if (!trustedCertificates.isEmpty()) {
                      trusted = trustedCertificates.get(chain[0]);
				}
				
				if(trusted == null) {
					// no setting has found ask the listener
					trusted = selfSignedListener.checkServerTrusted(chain, authType);
                    // put the decision into the cache to prevent future callbacks
					trustedCertificates.put(chain[0], trusted);
				}
				
				if (trusted != null && trusted) {
					// user trusts 'self signed'
				} else {
					throw exception;
				}
			} else {
				throw exception;
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}
}

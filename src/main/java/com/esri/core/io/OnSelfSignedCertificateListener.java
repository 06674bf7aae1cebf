package com.esri.core.io;

/**
 * Interface to check server trust for certificates.
 *
 */
public interface OnSelfSignedCertificateListener {
	/**
	 * Checks server trust for certificates.
	 * 
	 * @param chain
	 *            {@link java.security.cert.X509Certificate} X509Certificate[]
	 * @param authType
	 *            {@link java.lang.String} Auth type as defined by
	 *            X509TrustManager's checkServerTrusted method
	 * @return true if server can be trusted
	 */
	boolean checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType);
}

package com.esri.core.io;

import com.esri.core.internal.io.handler.HttpServiceUtils;

/**
 * This class provides the hooks to get information about HTTP requests
 * including the options to listen to intercept and remove HTTP headers.
 * 
 */
public class HttpRequestHandler {
	/**
	 * Created on the first getInstance call and reused by later calls.
	 */
	private static HttpRequestHandler instance;
	/**
	 * Null until a listener is set, and getHttpRequestListener returns null until then.
	 */
	HttpRequestListener httpRequestListener;

	private HttpRequestHandler() {
	}

	/**
	 * Returns HttpRequestHandler's singleton.
	 * 
	 * @return The HttpRequestHandler singleton
	 */
	public static HttpRequestHandler getInstance() {
		if (instance == null) {
			instance = new HttpRequestHandler();
		}
		return instance;
	}

	/**
	 * Returns the listener registered for HTTP request.
	 * 
	 * @return The registered HttpRequestListener
	 */
	public HttpRequestListener getHttpRequestListener() {
		return httpRequestListener;
	}

	/**
	 * Sets additional user agent prefixes to identify requests made to services.
	 * Changing this will only effect further network calls.
	 * 
	 * @param prefix
	 *            the custom user agent prefix to be used in all requests.
	 */
	public void setAdditionalUserAgentInfo(String prefix) {
		// The prefix is stored statically in HttpServiceUtils, shared process-wide rather than
		// held by this handler.
		HttpServiceUtils.setUserAgentPrefix(prefix);
	}

	/**
	 * Registers the listener listening to HTTP requests.
	 * 
	 * @param interceptor
	 *            An HttpRequestListener instance.
	 */
	public void setHttpRequestListener(HttpRequestListener interceptor) {
		// Replaces any earlier listener; only one is held at a time.
		this.httpRequestListener = interceptor;
	}
}

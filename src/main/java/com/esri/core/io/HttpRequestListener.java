package com.esri.core.io;

import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

/**
 * A listener interface for HTTP request.
 * 
 */
public interface HttpRequestListener {
	/**
	 * Processes the HTTP request before it is sent to the server.
	 * 
	 * @param request
	 *            HttpRequest to process
	 * @param context
	 *            Context of the HTTP request
	 */
	public void onRequestInterception(HttpRequest request, HttpContext context);
}

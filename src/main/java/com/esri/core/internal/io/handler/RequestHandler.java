package com.esri.core.internal.io.handler;

import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * The request handler under the name most callers use: JSON parsers, streams and bytes from
 * service URLs (see {@link JsonRequestHandler} and {@link HttpRequestHandler}).
 */
public class RequestHandler extends JsonRequestHandler {
	private static final long serialVersionUID = 1L;

	/**
	 * A JSON GET with no credentials.
	 */
	public static JsonParser fetchParser(String url, Map params) {
		return getJsonParser(url, params, true, null);
	}

	public static JsonParser fetchParser(String url, Map params, AuthContext context) {
		return getJsonParser(url, params, true, context);
	}

	public static byte[] fetchBytes(String url, Map params) {
		return getBytesWithCredentials(url, params, null);
	}
}

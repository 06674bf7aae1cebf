package com.esri.core.internal.io.handler;

import java.io.InputStream;
import java.util.Map;

/**
 * Raw bodies (images, attachments) from service URLs, under the names the export and attachment
 * tasks use (see {@link HttpRequestHandler}).
 */
public class BinaryRequestHandler extends HttpRequestHandler {
	private static final long serialVersionUID = 1L;

	public static byte[] getBytes(String url, Map params, AuthContext context) {
		return requestBytes(url, params, context, null);
	}

	public static byte[] getBytes(String url, Map params, AuthContext context,
			ResponseListener listener) {
		return requestBytes(url, params, context, listener);
	}

	/**
	 * The caller closes the stream.
	 */
	public static InputStream openStream(String url, Map params, AuthContext context) {
		return requestStream(url, params, -1L, 1, false, context, null);
	}
}

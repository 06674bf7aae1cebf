package com.esri.core.internal.io.handler;

/**
 * {@link HttpRequestHandler} under the name the map image tasks use for
 * {@link HttpRequestHandler#getBytesWithCredentials}.
 */
public class BinaryHttpUtils extends HttpRequestHandler {
	private static final long serialVersionUID = 1L;
}

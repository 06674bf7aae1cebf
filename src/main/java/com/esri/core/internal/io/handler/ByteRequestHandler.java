package com.esri.core.internal.io.handler;

/**
 * {@link HttpRequestHandler} under the name the tile layers use for
 * {@link HttpRequestHandler#requestBytes}.
 */
public class ByteRequestHandler extends HttpRequestHandler {
	private static final long serialVersionUID = 1L;
}

package com.esri.core.internal.tasks.wms;

import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.BinaryRequestHandler;

import java.util.Map;

/**
 * Binary GET requests of the WMS tasks.
 */
class BinaryHttpUtils {

	private BinaryHttpUtils() {
	}

	/**
	 * The response body of a GET with the given parameters, sent with the task's credentials.
	 */
	static byte[] getBytesWithCredentials(String url, Map params, AuthContext authContext) {
		return BinaryRequestHandler.getBytes(url, params, authContext, null);
	}
}

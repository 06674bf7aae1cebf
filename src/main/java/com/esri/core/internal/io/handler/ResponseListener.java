/*
 * Callback that may claim a response; returning true makes the request methods return null.
 */
package com.esri.core.internal.io.handler;

import org.apache.http.HttpResponse;

public interface ResponseListener {
	public boolean onResponseInterception(HttpResponse response);
}

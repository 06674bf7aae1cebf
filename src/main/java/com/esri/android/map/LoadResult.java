/*
 * Pairs a loaded value with the credentials in effect when it was obtained.
 */
package com.esri.android.map;

import com.esri.core.io.UserCredentials;

class LoadResult {
	Object value;
	UserCredentials credentials;

	LoadResult(Object value, UserCredentials credentials) {
		this.value = value;
		this.credentials = credentials;
	}
}

/*
 * Task base for requests to a service URL: adds credentials and an optional response listener to
 * AbstractActionTask. getServiceCredentials combines the fixed URL with the current credentials
 * into an AuthContext.
 */
package com.esri.core.internal.tasks;

import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.io.UserCredentials;

public abstract class ServiceTask extends AbstractActionTask {
	private static final long serialVersionUID = 1L;

	protected UserCredentials credentials;
	protected final String serviceURL;
	ResponseListener responseListener;

	protected ServiceTask(ActionInput input, String url,
			UserCredentials credentials) {
		// Passes a null listener, so the base class installs its default listener.
		this(input, url, credentials, null);
	}

	protected ServiceTask(ActionInput input, String url,
			UserCredentials credentials, TaskListener listener) {
		super(input, listener);
		this.credentials = credentials;
		this.serviceURL = url;
	}

	public UserCredentials getCredentials() {
		return credentials;
	}

	public ResponseListener getResponseListener() {
		return responseListener;
	}

	protected AuthContext getServiceCredentials() {
		// A new context is built on each call, so credentials replaced through setCredentials take
		// effect.
		return AuthContext.create(this.serviceURL, this.credentials);
	}

	public String getServiceURL() {
		return serviceURL;
	}

	public void setCredentials(UserCredentials credentials) {
		this.credentials = credentials;
	}

	public void setResponseListener(ResponseListener responseListener) {
		this.responseListener = responseListener;
	}
}

/*
 * Turns a portal user request into a PortalUser. PortalResponseHandler does both steps: it fetches
 * the JSON from the sharing URL plus the chosen path, throwing on a portal error, and then
 * converts the tree. So each execute() is one read followed by one toUser.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalUser;

import java.io.IOException;

/**
 * Fetches a user of a portal ("<sharing url>/community/users/<user>"); with no user name, the
 * signed-in user ("<sharing url>/community/self").
 */
public class PortalFetchUser extends ServiceTask {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is left out when the task is serialized.
	 */
	private final transient PortalResponseHandler handler;
	private final String username;

	public PortalFetchUser(PortalResponseHandler handler, String sharingUrl, String username,
			UserCredentials credentials) {
		super(new JsonInput(), sharingUrl, credentials);
		this.handler = handler;
		this.username = username;
	}

	@Override
	public PortalUser execute() throws IOException {
		// Only a null user name picks the self resource. An empty name is not treated as null and
		// gives a path ending in "/users/".
		String path = username == null ? "/community/self" : "/community/users/" + username;
		return handler.toUser(handler.read(serviceURL + path,
				actionInput.generateRequestParams(), getServiceCredentials()));
	}
}

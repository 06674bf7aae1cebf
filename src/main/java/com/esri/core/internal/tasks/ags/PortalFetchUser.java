package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalUser;

import java.io.IOException;

/**
 * Fetches the signed-in user of a portal ("<sharing url>/community/self").
 */
public class PortalFetchUser extends ServiceTask {
	private static final long serialVersionUID = 1L;

	private final transient PortalResponseHandler handler;

	public PortalFetchUser(PortalResponseHandler handler, String sharingUrl,
			UserCredentials credentials) {
		super(new JsonInput(), sharingUrl, credentials);
		this.handler = handler;
	}

	@Override
	public PortalUser execute() throws IOException {
		return handler.toUser(handler.read(serviceURL + "/community/self",
				actionInput.generateRequestParams(), getServiceCredentials()));
	}
}

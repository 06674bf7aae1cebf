/*
 * Reads a user's content listing and turns it into a PortalUserContent. It builds the URL from the
 * sharing URL, user name and optional folder, then reads it through PortalResponseHandler, which
 * throws on a portal error. The handler then splits the tree into items and folders.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalUserContent;

import java.io.IOException;

/**
 * Fetches a user's items and folders ("<sharing url>/content/users/<user>[/<folder>]"); with no
 * folder, the user's root folder.
 */
public class PortalFetchUserContent extends ServiceTask {
	private static final long serialVersionUID = 1L;

	private final transient PortalResponseHandler handler;
	private final String username;
	private final String folderId;

	public PortalFetchUserContent(PortalResponseHandler handler, String sharingUrl,
			String username, String folderId, UserCredentials credentials) {
		super(new JsonInput(), sharingUrl, credentials);
		this.handler = handler;
		this.username = username;
		this.folderId = folderId;
	}

	@Override
	public PortalUserContent execute() throws IOException {
		StringBuilder url = new StringBuilder(serviceURL).append("/content/users/").append(
				username);
		// A folder id that is blank after trimming counts as none. Otherwise the trimmed id is
		// appended, so " abc " gives ".../content/users/<user>/abc".
		if (folderId != null && folderId.trim().length() > 0)
			url.append('/').append(folderId.trim());
		return handler.toUserContent(handler.read(url.toString(),
				actionInput.generateRequestParams(), getServiceCredentials()));
	}
}

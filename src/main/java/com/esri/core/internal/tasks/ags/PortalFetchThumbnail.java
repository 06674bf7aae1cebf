package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.BinaryRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

import java.util.HashMap;

/**
 * Fetches the bytes of a portal thumbnail image from its URL.
 */
public class PortalFetchThumbnail extends ServiceTask {
	private static final long serialVersionUID = 1L;

	public PortalFetchThumbnail(String url, UserCredentials credentials) {
		super(new JsonInput(), url, credentials);
	}

	/**
	 * The image bytes; a null URL gives null.
	 */
	@Override
	public byte[] execute() {
		if (serviceURL == null)
			return null;
		return BinaryRequestHandler.getBytes(serviceURL, new HashMap(), getServiceCredentials(),
				null);
	}
}

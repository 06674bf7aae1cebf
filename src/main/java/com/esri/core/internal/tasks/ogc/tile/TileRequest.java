package com.esri.core.internal.tasks.ogc.tile;

import com.esri.core.internal.io.handler.BinaryRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

import java.net.URI;

/**
 * Fetches one WMTS tile image.
 */
public class TileRequest extends ServiceTask {
	private static final long serialVersionUID = 1L;

	public TileRequest(TileRequestParameters parameters, String url, UserCredentials credentials) {
		super(parameters, url, credentials);
	}

	/**
	 * The address of the tile: the filled template (resolved against the service URL when it
	 * is not used as a complete URL), or the service URL for KVP.
	 */
	String getTileUrl() {
		TileRequestParameters parameters = (TileRequestParameters) actionInput;
		if (!parameters.isRest())
			return serviceURL;
		String url = parameters.fillTemplate();
		if (!parameters.isUseTemplate() && serviceURL != null && !URI.create(url).isAbsolute())
			url = URI.create(serviceURL.endsWith("/") ? serviceURL : serviceURL + "/").resolve(url)
					.toString();
		return url;
	}

	/**
	 * The tile's image bytes.
	 */
	@Override
	public byte[] execute() {
		return BinaryRequestHandler.getBytes(getTileUrl(), actionInput.generateRequestParams(),
				getServiceCredentials(), null);
	}
}

/*
 * Sends a GET with the JsonInput's parameters to the server info URL as given and parses the reply
 * with ServerInfo.fromJson. The parser is closed in the finally block whether parsing succeeds or
 * throws, before the result is checked.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.value.ServerInfo;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

/**
 * Reads a server's "<server>/rest/info" resource (version, owning system, token service).
 */
public class ServerInfoTask extends ServiceTask {
	private static final long serialVersionUID = 1L;

	public ServerInfoTask(String url, UserCredentials credentials) {
		super(new JsonInput(), url, credentials);
	}

	/**
	 * Throws EsriServiceException when the response is not a JSON object.
	 */
	@Override
	public ServerInfo execute() throws IOException {
		JsonParser parser = JsonRequestHandler.getJsonParser(serviceURL,
				actionInput.generateRequestParams(), getServiceCredentials());
		ServerInfo info;
		try {
			info = ServerInfo.fromJson(parser);
		} finally {
			parser.close();
		}
		// A null parse result is turned into EsriServiceException, so execute() never returns
		// null.
		if (info == null)
			throw new EsriServiceException("Unable to parse the server info response.");
		return info;
	}
}

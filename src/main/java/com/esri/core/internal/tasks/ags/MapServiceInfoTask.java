/*
 * Fetches a map service's JSON and turns it into a MapServiceInfo. execute requests the service
 * URL with only f=json and hands the parser, together with that URL, to MapServiceInfo.fromJson.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.ags.MapServiceInfo;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

/**
 * Reads the description of a map service from its resource.
 */
public class MapServiceInfoTask extends ServiceTask {
	private static final long serialVersionUID = 1L;

	public MapServiceInfoTask(String url, UserCredentials credentials) {
		super(new JsonInput(), url, credentials);
	}

	/**
	 * This form passes the listener to ServiceTask, which receives the task's outcome.
	 */
	public MapServiceInfoTask(String url, UserCredentials credentials, TaskListener listener) {
		super(new JsonInput(), url, credentials, listener);
	}

	/**
	 * Throws EsriServiceException when the response is not a JSON object.
	 */
	@Override
	public MapServiceInfo execute() throws IOException {
		JsonParser parser = JsonRequestHandler.getJsonParser(serviceURL,
				actionInput.generateRequestParams(), getServiceCredentials());
		MapServiceInfo info;
		try {
			// fromJson returns null for a reply it cannot read; that null is turned into an
			// exception below.
			info = MapServiceInfo.fromJson(parser, serviceURL);
		} finally {
			// Closed before the null check, so the parser is released on both the success and the
			// failure path.
			parser.close();
		}
		if (info == null)
			throw new EsriServiceException("Unable to parse the map service info response.");
		return info;
	}
}

/*
 * Fetches a feature service's JSON and turns it into a FeatureServiceInfo. execute requests the
 * service URL with only f=json and hands the parser, together with that URL, to
 * FeatureServiceInfo.fromJson.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

/**
 * Reads the description of a feature service from its resource.
 */
public class FeatureServiceInfoTask extends ServiceTask {
	private static final long serialVersionUID = 1L;

	public FeatureServiceInfoTask(String url, UserCredentials credentials) {
		super(new JsonInput(), url, credentials);
	}

	public FeatureServiceInfoTask(String url, UserCredentials credentials, TaskListener listener) {
		super(new JsonInput(), url, credentials, listener);
	}

	/**
	 * Throws EsriServiceException when the response is not a JSON object.
	 */
	@Override
	public FeatureServiceInfo execute() throws IOException {
		JsonParser parser = JsonRequestHandler.getJsonParser(serviceURL,
				actionInput.generateRequestParams(), getServiceCredentials());
		FeatureServiceInfo info;
		try {
			// fromJson returns null for a reply it cannot read; that null is turned into an
			// exception below.
			info = FeatureServiceInfo.fromJson(parser, serviceURL);
		} finally {
			// Closed before the null check, so the parser is released on both the success and the
			// failure path.
			parser.close();
		}
		if (info == null)
			throw new EsriServiceException("Unable to parse the feature service info response.");
		return info;
	}
}

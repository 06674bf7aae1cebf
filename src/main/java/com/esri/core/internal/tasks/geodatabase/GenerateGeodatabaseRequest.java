package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GenerateGeodatabaseParameters;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Asks a feature service to make a replica (createReplica, run as a job) and returns where the
 * job's status is read. execute() returns the job id, the last part of that status URL.
 */
public class GenerateGeodatabaseRequest extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public GenerateGeodatabaseRequest(GenerateGeodatabaseParameters params, String serviceURL,
			UserCredentials credentials) {
		super(params, serviceURL, credentials);
	}

	public GenerateGeodatabaseRequest(GenerateGeodatabaseParameters params, String serviceURL,
			UserCredentials credentials, TaskListener listener) {
		super(params, serviceURL, credentials, listener);
	}

	/**
	 * Posts the request to "<serviceURL>/createReplica" and returns the job's status URL.
	 */
	public String requestStatusUrl() throws IOException {
		if (actionInput == null || !actionInput.validate()) {
			throw new EsriServiceException("The generate geodatabase parameters are not valid.");
		}
		JsonParser parser = JsonRequestHandler.postJsonParser(serviceURL + "/createReplica",
				actionInput.generateRequestParams(), getServiceCredentials());
		try {
			return readStatusUrl(parser);
		} finally {
			parser.close();
		}
	}

	@Override
	public String execute() throws IOException {
		return jobIdFromStatusUrl(requestStatusUrl());
	}

	/**
	 * Reads {"statusUrl": ...} of a job the service accepted; a service error is thrown.
	 */
	static String readStatusUrl(JsonParser parser) throws IOException {
		if (!JsonUtils.isStartObject(parser)) {
			throw new EsriServiceException("Unable to parse the response of the replica request.");
		}
		String statusUrl = null;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("statusUrl".equals(name)) {
				statusUrl = parser.getText();
			} else if ("error".equals(name)) {
				EsriServiceException error = EsriServiceException.fromJson(parser);
				throw error != null ? error : new EsriServiceException("The service refused the replica request.");
			} else {
				parser.skipChildren();
			}
		}
		if (statusUrl == null) {
			throw new EsriServiceException("The service returned no status URL for the replica job.");
		}
		return statusUrl;
	}

	/**
	 * The job id of ".../jobs/<jobId>": the part after the last '/', any trailing '/' dropped.
	 */
	static String jobIdFromStatusUrl(String statusUrl) {
		String url = statusUrl;
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		int query = url.indexOf('?');
		if (query >= 0) {
			url = url.substring(0, query);
		}
		return url.substring(url.lastIndexOf('/') + 1);
	}
}

/*
 * Posts the request parameters to the service's unRegisterReplica endpoint and parses the JSON
 * answer into a GeodatabaseTaskResult. The two constructors differ only in whether a TaskListener
 * is passed on to ServiceTask. Input is checked before the request is sent, and an answer that
 * cannot be parsed raises an exception.
 */
package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GeodatabaseTaskResult;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

/**
 * Unregisters a replica from its feature service ("<serviceURL>/unRegisterReplica").
 */
public class UnregisterGeodatabaseTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public UnregisterGeodatabaseTask(ActionInput params, String serviceURL, UserCredentials credentials) {
		super(params, serviceURL, credentials);
	}

	public UnregisterGeodatabaseTask(ActionInput params, String serviceURL, UserCredentials credentials,
			TaskListener listener) {
		super(params, serviceURL, credentials, listener);
	}

	@Override
	public GeodatabaseTaskResult execute() throws IOException {
		// With null input or input whose validate() fails, this throws before the service is
		// contacted.
		if (actionInput == null || !actionInput.validate()) {
			throw new EsriServiceException("Unregistering needs the geodatabase's replica id.");
		}
		JsonParser parser = JsonRequestHandler.postJsonParser(serviceURL + "/unRegisterReplica",
				actionInput.generateRequestParams(), getServiceCredentials());
		try {
			GeodatabaseTaskResult result = GeodatabaseTaskResult.fromJson(parser);
			// A null result from fromJson is turned into an exception, so execute never returns
			// null.
			if (result == null) {
				throw new EsriServiceException("Unable to parse the response of the unregister request.");
			}
			return result;
		} finally {
			// Runs in finally, so the parser is closed on both the success path and the exception
			// paths.
			parser.close();
		}
	}
}

/*
 * Posts the sync parameters to the service's synchronizeReplica endpoint and turns the answer into
 * a job id by reading the status URL from the JSON and handing it to
 * GenerateGeodatabaseRequest.jobIdFromStatusUrl. Parameters are checked before any request is
 * made.
 */
package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.SyncGeodatabaseParameters;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

/**
 * Asks a feature service to synchronize a replica (synchronizeReplica, run as a job); execute()
 * returns the job id.
 */
public class SynchronizeTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public SynchronizeTask(SyncGeodatabaseParameters params, String serviceURL, UserCredentials credentials,
			TaskListener listener) {
		super(params, serviceURL, credentials, listener);
	}

	@Override
	public String execute() throws IOException {
		// Null or invalid parameters throw EsriServiceException here, before anything is sent to
		// the service.
		if (actionInput == null || !actionInput.validate()) {
			throw new EsriServiceException("The sync geodatabase parameters are not valid.");
		}
		JsonParser parser = JsonRequestHandler.postJsonParser(serviceURL + "/synchronizeReplica",
				actionInput.generateRequestParams(), getServiceCredentials());
		try {
			return GenerateGeodatabaseRequest.jobIdFromStatusUrl(GenerateGeodatabaseRequest.readStatusUrl(parser));
		} finally {
			// Runs in finally, so the parser is closed whether reading the status URL succeeds or
			// throws.
			parser.close();
		}
	}
}

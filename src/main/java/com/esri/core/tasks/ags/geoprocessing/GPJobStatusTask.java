/*
 * Polls one job. It checks the job id, fetches "<task URL>/jobs/<id>" as JSON and parses the reply
 * into a GPJobResource, throwing when the reply is not a JSON object.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;

/**
 * Reads the state of a job from "<task URL>/jobs/<jobId>".
 */
class GPJobStatusTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public GPJobStatusTask(GPJobStatusParameters params, String serviceURL, UserCredentials credentials) {
		this(params, serviceURL, credentials, null);
	}

	public GPJobStatusTask(GPJobStatusParameters params, String serviceURL, UserCredentials credentials,
			TaskListener listener) {
		super(params, serviceURL, credentials, listener);
	}

	@Override
	@SneakyThrows
	public GPJobResource execute() {
		GPJobStatusParameters params = (GPJobStatusParameters) getActionInput();
		if (params == null || !params.validate()) {
			throw new EsriServiceException("The job status request needs a job id.");
		}
		// With serviceURL "T" and id "j1", the request goes to "T/jobs/j1" with f=json.
		JsonParser parser = RequestHandler.fetchParser(serviceURL + "/jobs/" + params.getJobId(),
				params.generateRequestParams(), getServiceCredentials());
		try {
			GPJobResource job = GPJobResource.fromJson(parser);
			// fromJson returns null only when the reply is not an object; that case becomes a
			// service exception naming the job.
			if (job == null) {
				throw new EsriServiceException("Unable to parse the job status of job " + params.getJobId() + ".");
			}
			return job;
		} finally {
			// Closes the parser on success and on both exception paths.
			parser.close();
		}
	}
}

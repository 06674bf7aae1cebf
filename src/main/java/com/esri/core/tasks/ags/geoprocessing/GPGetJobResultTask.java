/*
 * Fetches one output of a submitted job. It checks the parameters, builds the result URL from the
 * job id and parameter name, and parses the reply into a typed GPParameter, filling in the name
 * when the reply omits it.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

/**
 * Fetches one output parameter of a job from "<task URL>/jobs/<jobId>/results/<name>".
 */
public class GPGetJobResultTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public GPGetJobResultTask(GPGetJobResultParameters params, String serviceURL, UserCredentials credentials) {
		this(params, serviceURL, credentials, null);
	}

	public GPGetJobResultTask(GPGetJobResultParameters params, String serviceURL, UserCredentials credentials,
			TaskListener listener) {
		super(params, serviceURL, credentials, listener);
	}

	@Override
	public GPParameter execute() throws IOException {
		GPGetJobResultParameters params = (GPGetJobResultParameters) getActionInput();
		// Fails before any request when there is no job, no job id or no parameter name, per
		// GPGetJobResultParameters.validate.
		if (params == null || !params.validate()) {
			throw new EsriServiceException("The job result request needs a job and a parameter name.");
		}
		// With serviceURL "T", job "j1" and name "out", the request goes to
		// "T/jobs/j1/results/out".
		String url = serviceURL + "/jobs/" + params.getJobResource().getJobID() + "/results/" + params.getParamName();
		// The query carries f=json, plus returnType=data unless an image result was asked for.
		JsonParser parser = RequestHandler.fetchParser(url, params.generateRequestParams(), getServiceCredentials());
		try {
			GPParameter result = GPParameter.createFromJson(parser);
			// When the reply carries no parameter name, the requested name is set, so callers can
			// match the result to their request.
			if (result != null && result.getParamName() == null) {
				result.setParamName(params.getParamName());
			}
			return result;
		} finally {
			// Always closes the parser, whether parsing succeeded or threw.
			parser.close();
		}
	}
}

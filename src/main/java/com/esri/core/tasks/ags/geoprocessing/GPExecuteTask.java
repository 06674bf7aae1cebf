/*
 * Runs a geoprocessing task in one blocking request. It takes the request map from the action
 * input, forces the JSON format, posts it to the execute endpoint and parses the reply into a
 * GPResultResource. The reply's messages are also stored in the inherited _messages before the
 * result is returned.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * Runs a synchronous geoprocessing task: posts the inputs to "<task URL>/execute" and reads the
 * outputs and messages of the answer.
 */
class GPExecuteTask extends GPTask {

	private static final long serialVersionUID = 1L;

	public GPExecuteTask(GPTaskParameters params, String serviceURL, UserCredentials credentials) {
		super(params, serviceURL, credentials);
	}

	public GPExecuteTask(GPTaskParameters params, String serviceURL, UserCredentials credentials,
			TaskListener listener) {
		super(params, serviceURL, credentials, listener);
	}

	GPResultResource executeInternal() throws IOException {
		Map params = getActionInput().generateRequestParams();
		// Overrides any "f" the parameters set, because the reply is always parsed as JSON.
		params.put("f", "json");
		JsonParser parser = JsonRequestHandler.postJsonParser(serviceURL + "/execute", params, getServiceCredentials());
		try {
			GPResultResource result = GPResultResource.fromJson(parser);
			// The write to the inherited _messages is guarded by this object's monitor.
			synchronized (this) {
				_messages = result.getMessages();
			}
			return result;
		} finally {
			// Runs even when parsing throws, so the connection's parser is always released.
			parser.close();
		}
	}

	@Override
	public GPResultResource execute() throws IOException {
		return executeInternal();
	}
}

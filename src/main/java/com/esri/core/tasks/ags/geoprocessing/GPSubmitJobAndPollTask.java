package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

/**
 * Submits an asynchronous job and, when the parameters ask for it, waits for it to end; returns
 * the job's state, not its outputs.
 */
class GPSubmitJobAndPollTask extends GPSubmitJobAndPollTaskCore {

	private static final long serialVersionUID = 1L;

	public GPSubmitJobAndPollTask(GPTaskParameters params, String serviceURL, UserCredentials credentials) {
		super(params, serviceURL, credentials);
	}

	public GPSubmitJobAndPollTask(GPTaskParameters params, String serviceURL, UserCredentials credentials,
			TaskListener listener) {
		super(params, serviceURL, credentials, listener);
	}

	@Override
	public GPJobResource execute() {
		return execInternal(((GPTaskParameters) getActionInput()).isPollForCompletion());
	}
}

/*
 * Fetches a geoprocessing task's description as a GPTaskInfo from this task's service URL with its
 * credentials. Null parameters throw. Parameters that pass validation are stored again as the
 * action input. Failing ones stay as the base constructor set them, and execute ignores them
 * anyway.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;

/**
 * The GetGPTaskInfoTask class requests Geoprocessing task information from a
 * specified Geoprocessing service.
 */
class GetGPTaskInfoTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public GetGPTaskInfoTask(GPBasicTaskParameters inputParams, String serviceURL, final UserCredentials
			credentials) {
		this(inputParams, serviceURL, credentials, null);
	}

	public GetGPTaskInfoTask(GPBasicTaskParameters inputParams, String serviceURL, final UserCredentials
			credentials, final TaskListener
			responseListener) {
		super(inputParams, serviceURL, credentials,responseListener);

		if (inputParams == null) {
			throw new EsriServiceException("The get GP task info task requires"
					+ " input parameters");
		}

		if (inputParams.validate()) {
			this.setActionInput(inputParams);
		}
	}

	@Override
	public GPTaskInfo execute() throws IOException {
		// GPTaskInfo.fromJson throws EsriServiceException when the response does not start with a
		// JSON object.
		return GPTaskInfo.fromUrl(this.serviceURL, credentials);
	}
}

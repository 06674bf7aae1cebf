/*
 * Fetches a geoprocessing service's description as a GPServiceInfo, using this task's service URL
 * and credentials. Null parameters throw at construction. Parameters that fail validation only
 * clear the action input. Since execute reads the URL rather than the parameters, the request is
 * made either way.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParseException;

/**
 * The GetGPServiceInfoTask class requests Geoprocessing service information
 * from a specified Geoprocessing service.
 */
class GetGPServiceInfoTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public GetGPServiceInfoTask(GPBasicTaskParameters inputParams, String serviceURL, final UserCredentials
			credentials) {
		this(inputParams, serviceURL, credentials, null);
	}

	public GetGPServiceInfoTask(GPBasicTaskParameters inputParams, String serviceURL, final UserCredentials
			credentials, final TaskListener
			responseListener) {
		super(inputParams, serviceURL, credentials, responseListener);

		if (inputParams == null) {
			throw new EsriServiceException("The get GP service info task requires"
					+ " input parameters");
		}

		// Validation failure is not an error here; the task stays usable.
		if (!inputParams.validate()) {
			this.setActionInput(null);
		}
	}

	@Override
	public GPServiceInfo execute() throws JsonParseException {
		// Nothing from the action input is added to the request.
		return GPServiceInfo.fromUrl(this.serviceURL, credentials);
	}
}

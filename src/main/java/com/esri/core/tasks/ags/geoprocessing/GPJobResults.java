package com.esri.core.tasks.ags.geoprocessing;

import java.io.Serializable;

/**
 * A finished job and the output parameters fetched for it.
 */
public class GPJobResults implements Serializable {

	private static final long serialVersionUID = 1L;

	private final GPJobResource _jobResource;
	private final GPParameter[] _outputParameters;

	public GPJobResults(GPJobResource jobResource, GPParameter[] outputParameters) {
		_jobResource = jobResource;
		_outputParameters = outputParameters;
	}

	public GPJobResource getJobResource() {
		return _jobResource;
	}

	public GPParameter[] getOutputParameters() {
		return _outputParameters;
	}
}

/*
 * Names the job whose status is requested and asks only for the JSON format.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.ActionInput;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names the job whose status is asked for.
 */
class GPJobStatusParameters extends ActionInput {

	private static final long serialVersionUID = 1L;

	private final String _jobId;

	public GPJobStatusParameters(String jobId) {
		_jobId = jobId;
	}

	public String getJobId() {
		return _jobId;
	}

	@Override
	public Map generateRequestParams() {
		Map params = new LinkedHashMap();
		params.put("f", "json");
		return params;
	}

	@Override
	public boolean validate() {
		// A null or empty id fails. GPJobStatusTask checks this before it builds the "/jobs/<id>"
		// URL.
		return _jobId != null && _jobId.length() > 0;
	}
}

package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.ActionInput;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names one output of a job and whether it is asked for as data or as an image.
 */
public class GPGetJobResultParameters extends ActionInput {

	private static final long serialVersionUID = 1L;

	private final GPJobResource _jobResource;
	private final String _paramName;
	private final boolean _isImage;

	public GPGetJobResultParameters(GPJobResource jobResource, String paramName, boolean isImage) {
		_jobResource = jobResource;
		_paramName = paramName;
		_isImage = isImage;
	}

	public GPJobResource getJobResource() {
		return _jobResource;
	}

	public String getParamName() {
		return _paramName;
	}

	@Override
	public Map generateRequestParams() {
		Map params = new LinkedHashMap();
		params.put("f", "json");
		// Image results omit returnType; data results ask for the data itself.
		if (!_isImage) {
			params.put("returnType", "data");
		}
		return params;
	}

	@Override
	public boolean validate() {
		return _jobResource != null && _jobResource.getJobID() != null && _paramName != null;
	}
}

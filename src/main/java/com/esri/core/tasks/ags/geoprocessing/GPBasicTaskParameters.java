package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.ActionInput;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of a geoprocessing request that needs nothing but the JSON format: the service and
 * task description requests.
 */
class GPBasicTaskParameters extends ActionInput {

	private static final long serialVersionUID = 1L;

	@Override
	public Map generateRequestParams() {
		Map params = new LinkedHashMap();
		params.put("f", "json");
		return params;
	}

	@Override
	public boolean validate() {
		return true;
	}
}

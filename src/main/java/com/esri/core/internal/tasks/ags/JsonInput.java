package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.ActionInput;

import java.util.HashMap;
import java.util.Map;

/**
 * The input of a plain resource read: it only asks for the JSON form of the resource.
 */
class JsonInput extends ActionInput {
	private static final long serialVersionUID = 1L;

	@Override
	public Map generateRequestParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		return params;
	}

	@Override
	public boolean validate() {
		return true;
	}
}

package com.esri.core.internal.tasks.wms;

import com.esri.core.internal.tasks.ActionInput;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the WMS requests: the SERVICE, REQUEST and VERSION parameters every request carries.
 */
public abstract class WmsRequest extends ActionInput {
	private static final long serialVersionUID = 1L;

	private final String request;
	protected String version;

	protected WmsRequest(String request) {
		this.request = request;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * SERVICE=WMS, REQUEST, and VERSION when set.
	 */
	@Override
	public Map generateRequestParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("SERVICE", "WMS");
		params.put("REQUEST", request);
		if (version != null && version.length() > 0)
			params.put("VERSION", version);
		return params;
	}
}

package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.ActionInput;

import java.util.HashMap;
import java.util.Map;

/**
 * The input of a one-off (not synced) SQLite replica of a feature service layer, from which a
 * local table is built.
 */
public class GeodatabaseInput extends ActionInput {
	private static final long serialVersionUID = 1L;

	private boolean usingAdvancedSymbols;

	public void setUsingAdvancedSymbols(boolean usingAdvancedSymbols) {
		this.usingAdvancedSymbols = usingAdvancedSymbols;
	}

	/**
	 * The createReplica parameters that do not depend on the layer: a synchronous request for
	 * an SQLite file without sync and without attachments, answered with the file's URL;
	 * returnAdvancedSymbols=true when advanced symbols are wanted.
	 */
	@Override
	public Map generateRequestParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		params.put("dataFormat", "sqlite");
		params.put("syncModel", "none");
		params.put("async", "false");
		params.put("returnAttachments", "false");
		params.put("transportType", "esriTransportTypeUrl");
		if (usingAdvancedSymbols)
			params.put("returnAdvancedSymbols", "true");
		return params;
	}

	@Override
	public boolean validate() {
		return true;
	}
}

package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.ActionInput;

import java.util.HashMap;
import java.util.Map;

/**
 * The input of a feature service layer's description fetched to build a local table from.
 */
public class GeodatabaseInput extends ActionInput {
	private static final long serialVersionUID = 1L;

	private boolean usingAdvancedSymbols;

	public boolean isUsingAdvancedSymbols() {
		return usingAdvancedSymbols;
	}

	public void setUsingAdvancedSymbols(boolean usingAdvancedSymbols) {
		this.usingAdvancedSymbols = usingAdvancedSymbols;
	}

	/**
	 * f=json, and returnAdvancedSymbols=true when advanced symbols are wanted.
	 */
	@Override
	public Map generateRequestParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		if (usingAdvancedSymbols)
			params.put("returnAdvancedSymbols", "true");
		return params;
	}

	@Override
	public boolean validate() {
		return true;
	}
}

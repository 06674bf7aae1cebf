/*
 * Builds the request that unregisters one replica: a JSON reply format and the replica id under
 * "replicaID".
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.ActionInput;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names the replica to unregister by its server id.
 */
class UnregisterGeodatabaseParams extends ActionInput {

	private static final long serialVersionUID = 1L;

	private final String _replicaId;

	public UnregisterGeodatabaseParams(String replicaId) {
		_replicaId = replicaId;
	}

	@Override
	public Map generateRequestParams() {
		Map params = new LinkedHashMap();
		params.put("f", "json");
		params.put("replicaID", _replicaId);
		return params;
	}

	@Override
	public boolean validate() {
		// A null or empty id fails validation.
		return _replicaId != null && _replicaId.length() > 0;
	}
}

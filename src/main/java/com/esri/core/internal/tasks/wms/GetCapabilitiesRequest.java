/*
 * Describes a WMS GetCapabilities request: the base WmsRequest parameters, plus UPDATESEQUENCE
 * when it is set; validation always passes.
 */
package com.esri.core.internal.tasks.wms;

import java.util.Map;

public class GetCapabilitiesRequest extends WmsRequest {

	private static final long serialVersionUID = 1L;

	private String updateSequence;

	public GetCapabilitiesRequest() {
		super("GetCapabilities");
	}


	public String getUpdateSequence() {
		return updateSequence;
	}

	public void setUpdateSequence(String updateSequence) {
		this.updateSequence = updateSequence;
	}

	@Override
	public Map generateRequestParams() {
		Map params = super.generateRequestParams();
		
		// A null or empty sequence leaves the parameter out.
		if (updateSequence != null && updateSequence.length() > 0) {
			params.put("UPDATESEQUENCE", updateSequence);
		}

		return params;
	}
	
	@Override
	public boolean validate() {
		return true;
	}

}

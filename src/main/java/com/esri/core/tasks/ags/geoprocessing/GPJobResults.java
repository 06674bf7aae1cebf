package com.esri.core.tasks.ags.geoprocessing;

import java.io.Serializable;

/**
 * A finished job and the output parameters fetched for it.
 */
public class GPJobResults implements Serializable {

	private static final long serialVersionUID = 1L;

	public GPJobResults(GPJobResource jobResource, GPParameter[] outputParameters) {
	}
}

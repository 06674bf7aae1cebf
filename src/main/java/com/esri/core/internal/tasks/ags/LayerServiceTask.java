package com.esri.core.internal.tasks.ags;

import com.esri.core.io.UserCredentials;

/**
 * The layer resource read under the name the web map loader uses.
 */
public class LayerServiceTask extends LayerServiceInfoTask {
	private static final long serialVersionUID = 1L;

	public LayerServiceTask(String url, UserCredentials credentials) {
		super(url, credentials);
	}
}

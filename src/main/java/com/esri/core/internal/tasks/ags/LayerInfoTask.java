package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

/**
 * The layer resource read under the name the feature layer uses.
 */
public class LayerInfoTask extends LayerServiceInfoTask {
	private static final long serialVersionUID = 1L;

	public LayerInfoTask(String url, UserCredentials credentials) {
		super(url, credentials);
	}

	public LayerInfoTask(LayerInfoParameters parameters, String url, UserCredentials credentials) {
		super(parameters, url, credentials);
	}

	public LayerInfoTask(LayerInfoParameters parameters, String url,
			UserCredentials credentials, TaskListener listener) {
		super(parameters, url, credentials, listener);
	}
}

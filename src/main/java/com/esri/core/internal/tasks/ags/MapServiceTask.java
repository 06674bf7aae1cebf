package com.esri.core.internal.tasks.ags;

import com.esri.core.io.UserCredentials;

/**
 * The map service resource read under the name the web map loader uses.
 */
public class MapServiceTask extends MapServiceInfoTask {
	private static final long serialVersionUID = 1L;

	public MapServiceTask(String url, UserCredentials credentials) {
		super(url, credentials);
	}
}

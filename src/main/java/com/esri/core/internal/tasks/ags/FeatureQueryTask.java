package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.ags.query.FeatureQueryInput;
import com.esri.core.io.UserCredentials;

/**
 * The layer query under the name the feature service table uses.
 */
public class FeatureQueryTask extends com.esri.core.internal.tasks.ags.query.FeatureQueryTask {
	private static final long serialVersionUID = 1L;

	public FeatureQueryTask(FeatureQueryInput input, String url, UserCredentials credentials) {
		super(input, url, credentials);
	}
}

package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.ags.query.FeatureQueryTask;
import com.esri.core.internal.tasks.ags.query.QueryInput;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;

/**
 * A layer query whose result is the raw JSON response, for callers that import it themselves.
 */
public class QueryTask extends FeatureQueryTask {
	private static final long serialVersionUID = 1L;

	public QueryTask(QueryInput input, String url, UserCredentials credentials) {
		super(input, url, credentials);
	}

	/**
	 * The response stream; the caller reads and closes it.
	 */
	@Override
	public InputStream execute() {
		return fetch();
	}
}

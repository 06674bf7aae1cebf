/*
 * Runs a layer query against "<url>/query" either as a raw stream through fetch() or parsed into a
 * FeatureSet through query(); execute() takes the parsed path. The constructor with a
 * CallbackListener adapts it to the task's TaskListener, so the caller receives the FeatureSet on
 * success and the error otherwise.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.internal.io.handler.BinaryRequestHandler;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureSet;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonParser;

/**
 * Runs a layer's "query" operation ("<layer url>/query").
 */
public class FeatureQueryTask extends ServiceTask {
	private static final long serialVersionUID = 1L;

	public FeatureQueryTask(FeatureQueryParameters parameters, String url,
			UserCredentials credentials) {
		super(parameters, url, credentials);
	}

	public FeatureQueryTask(FeatureQueryParameters parameters, String url,
			UserCredentials credentials, final CallbackListener<FeatureSet> callback) {
		super(parameters, url, credentials, new TaskListener() {
			// Only state ON_OK delivers a result, and other completion states are ignored. A null
			// callback turns both events into no-ops. The cast matches the FeatureSet that this
			// class's execute() returns.
			public void onCompletion(short state, Object result) {
				if (callback != null && state == ON_OK)
					callback.onCallback((FeatureSet) result);
			}

			public void onError(Throwable error) {
				if (callback != null)
					callback.onError(error);
			}
		});
	}

	/**
	 * fetch() and query() both use this, so they send the same request to the same URL.
	 */
	String getQueryUrl() {
		return serviceURL + "/query";
	}

	/**
	 * The raw JSON response; the caller reads and closes it.
	 */
	public InputStream fetch() {
		return BinaryRequestHandler.openStream(getQueryUrl(), actionInput.generateRequestParams(),
				getServiceCredentials());
	}

	/**
	 * The features (or, with returnIdsOnly, the object ids) the query found. Throws
	 * EsriServiceException when the response is not a feature set.
	 */
	public FeatureSet query() throws IOException {
		// The parser is closed in the finally block even if FeatureSet.fromJson throws.
		JsonParser parser = JsonRequestHandler.getJsonParser(getQueryUrl(),
				actionInput.generateRequestParams(), getServiceCredentials());
		FeatureSet featureSet;
		try {
			featureSet = FeatureSet.fromJson(parser);
		} finally {
			parser.close();
		}
		// A null parse result becomes EsriServiceException, so query() never returns null.
		if (featureSet == null)
			throw new EsriServiceException("Unable to parse the query response.");
		return featureSet;
	}

	@Override
	public Object execute() throws IOException {
		return query();
	}
}

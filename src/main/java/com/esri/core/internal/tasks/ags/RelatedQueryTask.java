package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.BinaryRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.ags.query.RelatedQueryInput;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;

/**
 * Runs a layer's "queryRelatedRecords" operation; the result is the raw JSON response.
 */
public class RelatedQueryTask extends ServiceTask {
	private static final long serialVersionUID = 1L;

	public RelatedQueryTask(RelatedQueryInput input, String url, UserCredentials credentials) {
		super(input, url, credentials);
	}

	/**
	 * The response stream; the caller reads and closes it.
	 */
	@Override
	public InputStream execute() {
		return BinaryRequestHandler.openStream(serviceURL + "/queryRelatedRecords",
				actionInput.generateRequestParams(), getServiceCredentials());
	}
}

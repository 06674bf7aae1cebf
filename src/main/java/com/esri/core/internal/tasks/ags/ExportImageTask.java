/*
 * Requests an exported image from serviceURL + "/exportImage" with the parameters built by
 * ExportImageInput and returns the raw response bytes. execute delegates here, so a run through a
 * listener yields the same byte array.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.BinaryRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class ExportImageTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public ExportImageTask(ExportImageInput actionInput, String serviceURL,
			UserCredentials credentials) {
		super(actionInput, serviceURL, credentials);
	}

	public ExportImageTask(ExportImageInput actionInput,
			String serviceURL, UserCredentials credentials,
			TaskListener listener) {
		super(actionInput, serviceURL, credentials, listener);
	}

	public byte[] exportImage() {
		// Nothing is decoded here; the bytes are in whatever format the request parameters asked
		// for.
		return BinaryRequestHandler.getBytes(serviceURL + "/exportImage",
				actionInput.generateRequestParams(), getServiceCredentials());
	}
	
	@Override
	public Object execute() {
		return exportImage();
	}
}

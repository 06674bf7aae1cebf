/*
 * Requests a map export from serviceURL + "/export" with the parameters built by ExportMapInput
 * and returns the raw response bytes. Those bytes are image data or JSON depending on the input's
 * f parameter. execute delegates here, so a listener receives the same byte array.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.BinaryRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class ExportMapTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public ExportMapTask(ExportMapInput actionInput, String serviceURL,
			UserCredentials credentials) {
		super(actionInput, serviceURL, credentials);
	}

	public ExportMapTask(ExportMapInput actionInput, String serviceURL,
			UserCredentials credentials, TaskListener listener) {
		super(actionInput, serviceURL, credentials, listener);
	}
	
	public byte[] export() {
		// The result is returned as bytes without any parsing, even when the request asked for
		// JSON.
		return BinaryRequestHandler.getBytes(serviceURL + "/export",
				actionInput.generateRequestParams(),
				getServiceCredentials(), null);
	}
	
	@Override
	public Object execute() {
		return export();
	}
}

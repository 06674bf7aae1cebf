package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

/**
 * Base class of the geoprocessing tasks; requires valid GPTaskParameters.
 */
abstract class GPTask extends ServiceTask {

	private static final long serialVersionUID = 1L;
	protected GPMessage[] _messages;

	/**
	 * Both constructors fail fast, so a GPTask never holds null or unvalidated parameters.
	 */
	public GPTask(GPTaskParameters params, String serviceURL, UserCredentials
			credentials) {
		this(params, serviceURL, credentials, null);
	}

	public GPTask(GPTaskParameters params, String serviceURL, UserCredentials
			credentials, final TaskListener
			responseListener) {
		// Java requires the super call first, so the parameters reach the base class before they
		// are checked below.
		super(params, serviceURL, credentials, responseListener);

		if (params == null) {
			throw new EsriServiceException("The geoprocess task"
					+ " requires input parameters");
		}

		// For GPTaskParameters this only requires a non-null input list, so an empty list passes.
		if (!params.validate()) {
			throw new EsriServiceException(
					"The geoprocess task parameter validation fails");

		}
	}

	/**
	 * Gets the execution messages associated with this GPTask instance's latest
	 * execution.
	 *
	 * @return the execution messages.
	 */
	public synchronized GPMessage[] getMessages() {
		// Null until an execution has stored messages.
		return _messages;
	}

	/**
	 * Gets the Geoprocessing service information.
	 *
	 * @return the Geoprocessing service information.
	 */
	public GPServiceInfo getServiceInfo() {
		return ((GPTaskParameters) this.getActionInput()).getServiceInfo();
	}

	/**
	 * Gets the Geoprocessing task information.
	 *
	 * @return the Geoprocessing task information.
	 */
	public GPTaskInfo getTaskInfo() {
		return ((GPTaskParameters) this.getActionInput()).getTaskInfo();
	}
}

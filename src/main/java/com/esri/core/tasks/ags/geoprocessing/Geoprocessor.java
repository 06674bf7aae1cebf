package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * Provides access to the resources of a remote Geoprocessing Server.
 */
 public class Geoprocessor {

	private String url;
	private UserCredentials credentials;
	private SpatialReference outSR;
	private SpatialReference processSR;

	/**
	 * No credentials are kept, so requests from this instance go out unauthenticated.
	 */
	public Geoprocessor(final String url) {
		this.url = url;
	}

	/**
	 * Constructs a client representing a Geoprocessor service.
	 *
	 * @param url
	 *            the base URL to the Geoprocessor service that will be
	 *            responding to work requests from this Geoprocessor.
	 * @param credentials
	 *            to access one or more Geoprocessors.
	 */
	public Geoprocessor(final String url, final UserCredentials credentials) {
		this.url = url;
		// A copy is stored, so later changes to the caller's credentials do not affect this
		// instance.
		this.credentials = (credentials == null) ? null : credentials.getCopy();
	}

	/**
	 * Fetches a result parameter of a job; data results are requested with
	 * returnType=data.
	 *
	 * @param jobId
	 *            the job ID.
	 * @param paramName
	 *            the name of the output parameter.
	 * @param isImage
	 *            whether the result is requested as an image.
	 */
	private GPParameter getResult(final String jobId,
			final String paramName,
			final boolean isImage) throws IOException {

		JsonParser parser = null;
		Map params = new HashMap();
		// Image results omit returnType; only data results send returnType=data.
		if (!isImage) {
			params.put("returnType", "data");
		}

		if (outSR != null) {
			int id = outSR.getID();
			// A negative ID omits outSR, so the service uses its own default.
			if (id >= 0) {
				params.put("outSR", String.valueOf(outSR.getID()));
			}
		}

		// The result path is built from the base URL. For example, base ".../GPServer/Task", job
		// "j1" and name "out" give ".../GPServer/Task/jobs/j1/results/out". Authentication is
		// resolved against the base URL.
		parser = RequestHandler.fetchParser(this.url + "/jobs/" + jobId + "/results/" + paramName,
				params, AuthContext.forUrl(url,credentials));

		return GPParameter.createFromJson(parser);

	}

	public GPJobResource checkJobStatus(final String jobId) {
		GPJobStatusParameters params = new GPJobStatusParameters(jobId);
		GPJobStatusTask task = new GPJobStatusTask(params, this.url, credentials);
		return task.execute();
	}


	/**
	 * Synchronously performs the geoprocessor execution. This method requires
	 * that the geoprocessor service has a synchronous execution interface.
	 *
	 * @param inputParams
	 *            the input parameters.
	 *
	 * @return the {@link GPResultResource} of the execution.
	 *
	 * @throws IOException
	 *             if any connection error occurs during execution.
	 */
	public GPResultResource execute(final List inputParams) throws IOException {
		// The spatial references are read at call time, so later setter calls do not change a
		// request already built.
		GPTaskParameters params = new GPTaskParameters(inputParams);
		params.setOutSR(outSR);
		params.setProcessSR(processSR);
		GPExecuteTask task = new GPExecuteTask(params, this.url, credentials);
		return task.executeInternal();
	}


	/**
	 * @return {@link SpatialReference} of the output geometries
	 */
	public SpatialReference getOutSR() {
		return outSR;
	}

	/**
	 * @return {@link SpatialReference} of the geometries used in processing
	 */
	public SpatialReference getProcessSR() {
		return processSR;
	}

	/**
	 * Requests the Geoprocessor for the task output data contained in
	 * the specified parameter.
	 *
	 * @param jobId
	 *            the job ID.
	 * @param resultName
	 *            the name of task's output parameter as described by the GP
	 *            service metadata.
	 *
	 * @throws IOException
	 *             if any connection error occurs during execution.
	 */
	public GPParameter getResultData(final String jobId, final String resultName) throws IOException {
		return getResult(jobId, resultName, false);
	}

	public GPParameter getResultImage(final String jobId, final String resultName) throws IOException {
		return getResult(jobId, resultName, true);
	}

	/**
	 * @return the URL of the geoprocessing service this client is accessing
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Sets the spatial reference for the output geometries.
	 *
	 * @param outSR
	 *            The output geometry {@link SpatialReference}
	 */
	public void setOutSR(SpatialReference outSR) {
		this.outSR = outSR;
	}

	/**
	 * Sets the spatial reference for the geometries used in processing.
	 *
	 * @param processSR
	 *            The processing {@link SpatialReference}
	 */
	public void setProcessSR(SpatialReference processSR) {
		this.processSR = processSR;
	}

	/**
	 * Changes the URL of the geoprocessing service this client uses
	 */
	public void setUrl(final String url) {
		this.url = url;
	}

	/**
	 * Submits a job to the geoprocessor without polling for its completion.
	 *
	 * @param inputParams
	 *            the input parameters.
	 *
	 * @return {@link GPJobResource} of the submitted job.
	 */
	public GPJobResource submitJob(final List inputParams) {
		// Polling is switched off so the call returns right after submission. Use checkJobStatus
		// and getResultData or getResultImage to follow up.
		GPTaskParameters params = new GPTaskParameters(inputParams);
		params.setOutSR(outSR);
		params.setProcessSR(processSR);
		params.setPollForCompletion(false);
		GPSubmitJobAndPollTask task = new GPSubmitJobAndPollTask(params, this.url, credentials);
		return task.execute();
	}

}

/*
 * Runs an asynchronous geoprocessing job. execInternal posts the task parameters to submitJob and
 * parses the job it gets back. When asked, it hands polling of the job's URL to PollingHelper,
 * with a JobStatusCallback that fetches and judges each status. The messages of the latest job
 * read go into the inherited _messages field through a setter synchronized on this task.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;

/**
 * Submits an asynchronous geoprocessing job to "<task URL>/submitJob" and, when asked, polls
 * "<task URL>/jobs/<jobId>" until the job ends.
 */
abstract class GPSubmitJobAndPollTaskCore extends GPTask {

	private static final long serialVersionUID = 1L;

	public GPSubmitJobAndPollTaskCore(GPTaskParameters params, String serviceURL, UserCredentials credentials) {
		super(params, serviceURL, credentials);
	}

	public GPSubmitJobAndPollTaskCore(GPTaskParameters params, String serviceURL, UserCredentials credentials,
			TaskListener listener) {
		super(params, serviceURL, credentials, listener);
	}

	/**
	 * Submits the job; with poll set, waits for it to end. Returns the last job state read.
	 */
	@SneakyThrows
	protected GPJobResource execInternal(boolean poll) {
		// The action input must be a GPTaskParameters, or the cast throws.
		GPTaskParameters params = (GPTaskParameters) getActionInput();
		Map request = params.generateRequestParams();
		// Put after the task's own parameters, so it replaces any "f" they hold.
		request.put("f", "json");
		JsonParser parser = JsonRequestHandler.postJsonParser(serviceURL + "/submitJob", request, getServiceCredentials());
		GPJobResource job;
		try {
			job = GPJobResource.fromJson(parser);
		} finally {
			// Closed even when parsing throws.
			parser.close();
		}
		// A reply with no job id cannot be polled, so it fails here instead of later.
		if (job == null || job.getJobID() == null) {
			throw new EsriServiceException("The geoprocessing service did not accept the job.");
		}
		// Messages are recorded straight after submission, so they are there even when no polling
		// follows.
		setMessages(job);

		// No polling happens for a job that is already complete when submitted.
		if (poll && !job.isComplete()) {
			PollingHelper poller = new PollingHelper();
			// Polls the job's resource at the parameters' interval, starting from the status read
			// at submission.
			Object last = poller.poll(params.getStatusCallbackInterval(), serviceURL + "/jobs/" + job.getJobID(),
					credentials, job.getJobStatus(), new JobStatusCallback(job));
			// Only a GPJobResource replaces the submitted job; any other result keeps that job and
			// its messages.
			if (last instanceof GPJobResource) {
				job = (GPJobResource) last;
				setMessages(job);
			}
		}
		return job;
	}

	private synchronized void setMessages(GPJobResource job) {
		_messages = job.getMessages();
	}

	/**
	 * Reads a job's state for the polling loop; polling stops once the job has ended.
	 */
	static final class JobStatusCallback implements PollingHelper.StatusCallback {
		/**
		 * The submitted job: its id goes into error text, and it is the base of the failed state
		 * built from an exception.
		 */
		private final GPJobResource _submitted;

		JobStatusCallback(GPJobResource submitted) {
			_submitted = submitted;
		}

		@Override
		public Object getStatusObject(String statusUrl, UserCredentials credentials) throws IOException {
			Map params = new LinkedHashMap();
			params.put("f", "json");
			JsonParser parser = RequestHandler.fetchParser(statusUrl, params, AuthContext.forUrl(statusUrl, credentials));
			try {
				GPJobResource job = GPJobResource.fromJson(parser);
				// A status that cannot be parsed becomes an error, not a null handed to the
				// poller.
				if (job == null) {
					throw new EsriServiceException("Unable to parse the status of job " + _submitted.getJobID() + ".");
				}
				return job;
			} finally {
				parser.close();
			}
		}

		@Override
		public Object getStatus(Object statusObject) {
			return ((GPJobResource) statusObject).getJobStatus();
		}

		@Override
		public boolean isComplete(Object status) {
			// Succeeded, failed, timed out, cancelled and deleted all end polling; any other
			// status keeps it going.
			return status == GPJobResource.JobStatus.SUCCEEDED || status == GPJobResource.JobStatus.FAILED
					|| status == GPJobResource.JobStatus.TIMED_OUT || status == GPJobResource.JobStatus.CANCELLED
					|| status == GPJobResource.JobStatus.DELETED;
		}

		@Override
		public Object determineFailedStatus(Exception e) {
			// An exception while polling becomes a FAILED job with the submitted job's id and
			// messages, plus an error message that carries the exception's text.
			GPJobResource failed = new GPJobResource(_submitted.getJobID(), GPJobResource.JobStatus.FAILED,
					_submitted.getMessages());
			failed.addMessage(new GPMessage("esriJobMessageTypeError", e.getMessage()));
			return failed;
		}
	}
}

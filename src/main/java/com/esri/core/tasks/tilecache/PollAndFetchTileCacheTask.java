/*
 * Resumes work from an ExportTileCacheStatus, which holds the job and the service URL. It polls
 * the job's status under the service's export task when the job has not yet ended. It then asks
 * that task for the job's "out_service_url" result and wraps it in a ServerFolder. Any failure is
 * thrown from execute, and call() turns it into listener reports through
 * RequestAndPollTileCacheTask.report.
 */
package com.esri.core.tasks.tilecache;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ServerFolder;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultParameters;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultTask;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;
import com.esri.core.tasks.ags.geoprocessing.GPMessage;
import com.esri.core.tasks.ags.geoprocessing.GPParameter;
import com.esri.core.tasks.ags.geoprocessing.GPString;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;

/**
 * Waits for a submitted tile cache job to end (unless it already has) and returns the server
 * folder that holds the made cache, named by the job's "out_service_url" output. Reports to its
 * listener as RequestAndPollTileCacheTask does.
 */
class PollAndFetchTileCacheTask implements Callable<ServerFolder> {

	static final String OUTPUT_PARAMETER = "out_service_url";

	/**
	 * Replaced with the polled job's state, so it reflects the latest state read.
	 */
	private ExportTileCacheStatus _status;
	private final UserCredentials _credentials;
	private final TaskListener _listener;
	private final PollingHelper _pollingHelper = new PollingHelper();

	public PollAndFetchTileCacheTask(ExportTileCacheStatus status, UserCredentials credentials, TaskListener listener) {
		_status = status;
		_credentials = credentials;
		_listener = listener;
	}

	public void setStatusCallback(final ExportTileCacheStatusCallback statusCallback, CallbackListener statusListener) {
		// The wrapper hands each state the polling loop reads to the typed callback; a null
		// callback means no status updates.
		_pollingHelper.setCallbacks(statusCallback == null ? null : new PollingHelper.PollingStatusCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void statusUpdated(Object status) {
				statusCallback.statusUpdated(status);
			}
		}, statusListener);
	}

	@Override
	public ServerFolder call() {
		return RequestAndPollTileCacheTask.report(this::execute, _listener);
	}

	ServerFolder execute() throws IOException {
		TileCacheJobResource job = _status.getTileCacheJobResource();
		if (job == null || job.getJobID() == null) {
			throw new EsriServiceException("The tile cache status names no job.");
		}
		// The export task path is always used here, even for a job submitted as a size estimate.
		String taskUrl = _status.getServiceUrl() + RequestAndPollTileCacheTask.EXPORT_TILES;
		// A status saved after the job ended skips polling and goes straight to the result.
		if (!job.isComplete()) {
			Object last = _pollingHelper.poll(1000, taskUrl + "/jobs/" + job.getJobID(), _credentials,
					job.getJobStatus(), new RequestAndPollTileCacheTask.JobStatusCallback(job));
			// Only a job object replaces the job; otherwise the state from before polling is used.
			if (last instanceof TileCacheJobResource) {
				job = (TileCacheJobResource) last;
				_status = new ExportTileCacheStatus(job, _status.getServiceUrl());
			}
		}
		if (Thread.currentThread().isInterrupted()) {
			// A cancelled fetch is reported to the listener as cancelled, not as done.
			throw new InterruptedIOException();
		}
		if (job.getJobStatus() != GPJobResource.JobStatus.SUCCEEDED) {
			StringBuilder message = new StringBuilder("Export tile cache job failed: " + job.getJobStatus());
			// Each job message is put on its own line, for example "Export tile cache job failed:
			// FAILED" followed by each description.
			for (GPMessage m : job.getMessages()) {
				message.append("\r\n").append(m.getDescription());
			}
			throw new EsriServiceException(message.toString());
		}

		GPGetJobResultTask resultTask = new GPGetJobResultTask(new GPGetJobResultParameters(job, OUTPUT_PARAMETER,
				false), taskUrl, _credentials);
		GPParameter output = resultTask.execute();
		if (!(output instanceof GPString) || ((GPString) output).getValue() == null) {
			throw new EsriServiceException("The tile cache job gave no output folder.");
		}
		ServerFolder folder = new ServerFolder(((GPString) output).getValue());
		// The folder is given the credentials the job ran with.
		folder.setCredentials(_credentials);
		return folder;
	}
}

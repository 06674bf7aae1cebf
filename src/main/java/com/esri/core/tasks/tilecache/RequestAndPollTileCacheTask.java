package com.esri.core.tasks.tilecache;

import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.codehaus.jackson.JsonParser;

/**
 * Submits a tile cache export (or a size estimate) of a map service and polls the job until it
 * ends. call() runs it and reports to the task listener as the other tasks do: onError on a
 * failure, then onCompletion with 1 (done), 0 (cancelled) or -1 (failed).
 */
class RequestAndPollTileCacheTask implements Callable<ExportTileCacheStatus> {

	static final String EXPORT_TILES = "/exportTiles";
	static final String ESTIMATE_EXPORT_TILES_SIZE = "/estimateExportTilesSize";

	private final ExportTileCacheParameters _parameters;
	private final String _serviceUrl;
	private final UserCredentials _credentials;
	private final TaskListener _requestAcceptedListener;
	private final TaskListener _listener;
	private final PollingHelper _pollingHelper = new PollingHelper();
	private boolean _estimateSize;

	/**
	 * requestAcceptedListener is told (id 1) once the service has taken the job, before polling;
	 * listener gets the outcome.
	 */
	public RequestAndPollTileCacheTask(ExportTileCacheParameters parameters, String serviceUrl,
			UserCredentials credentials, TaskListener requestAcceptedListener, TaskListener listener) {
		_parameters = parameters;
		_serviceUrl = serviceUrl;
		_credentials = credentials;
		_requestAcceptedListener = requestAcceptedListener;
		_listener = listener;
	}

	/**
	 * With true, the job estimates the cache's size instead of making it.
	 */
	public void setEstimateSize(boolean estimateSize) {
		_estimateSize = estimateSize;
	}

	/**
	 * The polling callback gets every job state read; the listener gets polling errors.
	 */
	public void setStatusCallback(final ExportTileCacheStatusCallback statusCallback,
			CallbackListener<ExportTileCacheStatus> statusListener) {
		_pollingHelper.setCallbacks(statusCallback == null ? null : new PollingHelper.PollingStatusCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void statusUpdated(Object status) {
				statusCallback.statusUpdated(status);
			}
		}, statusListener);
	}

	@Override
	public ExportTileCacheStatus call() {
		return report(this::execute, _listener);
	}

	/**
	 * Runs the work and reports to the listener (when there is one): onError on a failure, then
	 * onCompletion with the state and the result (null unless the work ended well).
	 */
	static <T> T report(Callable<T> work, TaskListener listener) {
		T result = null;
		short state = TaskListener.ON_OK;
		try {
			result = work.call();
		} catch (InterruptedIOException e) {
			state = TaskListener.ON_CANCEL;
		} catch (Throwable e) {
			if (Thread.currentThread().isInterrupted()) {
				state = TaskListener.ON_CANCEL;
			} else {
				state = TaskListener.ON_ERROR;
				if (listener != null) {
					listener.onError(e);
				}
			}
		} finally {
			if (listener != null) {
				listener.onCompletion(state, result);
			}
		}
		return result;
	}

	ExportTileCacheStatus execute() throws IOException {
		if (_parameters == null || !_parameters.validate()) {
			throw new EsriServiceException("The tile cache request needs the levels to export.");
		}
		String taskUrl = _serviceUrl + (_estimateSize ? ESTIMATE_EXPORT_TILES_SIZE : EXPORT_TILES);
		JsonParser parser = JsonRequestHandler.postJsonParser(taskUrl + "/submitJob",
				_parameters.generateRequestParams(), AuthContext.create(taskUrl, _credentials));
		TileCacheJobResource job;
		try {
			job = TileCacheJobResource.fromJson(parser);
		} finally {
			parser.close();
		}
		if (job == null || job.getJobID() == null) {
			throw new EsriServiceException("The map service did not accept the tile cache job.");
		}

		if (_requestAcceptedListener != null) {
			_requestAcceptedListener.onCompletion(TaskListener.ON_OK, new ExportTileCacheStatus(job, _serviceUrl));
		}

		if (!job.isComplete()) {
			Object last = _pollingHelper.poll(1000, taskUrl + "/jobs/" + job.getJobID(), _credentials,
					job.getJobStatus(), new JobStatusCallback(job));
			if (last instanceof TileCacheJobResource) {
				job = (TileCacheJobResource) last;
			}
		}
		return new ExportTileCacheStatus(job, _serviceUrl);
	}

	/**
	 * Reads a tile cache job's state for the polling loop; polling stops once the job has ended.
	 */
	static final class JobStatusCallback implements PollingHelper.StatusCallback {
		private final TileCacheJobResource _job;

		JobStatusCallback(TileCacheJobResource job) {
			_job = job;
		}

		@Override
		public Object getStatusObject(String statusUrl, UserCredentials credentials) throws IOException {
			Map params = new LinkedHashMap();
			params.put("f", "json");
			JsonParser parser = RequestHandler.fetchParser(statusUrl, params, AuthContext.create(statusUrl, credentials));
			try {
				TileCacheJobResource job = TileCacheJobResource.fromJson(parser);
				if (job == null) {
					throw new EsriServiceException("Unable to parse the status of job " + _job.getJobID() + ".");
				}
				return job;
			} finally {
				parser.close();
			}
		}

		@Override
		public Object getStatus(Object statusObject) {
			return ((TileCacheJobResource) statusObject).getJobStatus();
		}

		@Override
		public boolean isComplete(Object status) {
			return new TileCacheJobResource(null, (TileCacheJobResource.JobStatus) status, null).isComplete();
		}

		@Override
		public Object determineFailedStatus(Exception e) {
			return _job.failed(e.getMessage());
		}
	}
}

/*
 * Polls a status URL until the status counts as complete, the thread is interrupted, or a fetch
 * fails for good. StatusCallback supplies fetching, status extraction, the completion test and the
 * failure result; each successful fetch is passed to the PollingStatusCallback, and a final
 * failure to the CallbackListener. Both come from setCallbacks, which must be called before poll
 * for them to take effect. The interval between fetches grows with the job's running time, and
 * service errors are retried for up to ten minutes.
 */
package com.esri.core.internal.tasks;

import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.io.IOException;

public class PollingHelper
{

	public PollingHelper() {
	}

	public Object poll(long pollInterval, String statusUrl,
			UserCredentials credentials, Object status, StatusCallback callback) {

		// start is reset after each fetch to time the next one, while pollStart stays fixed to
		// measure the total running time.
		long start = System.currentTimeMillis();
		long wallStart = System.currentTimeMillis();
		long pollStart = System.currentTimeMillis();

		Object retValue = null;
		try {
			// A failed first fetch is only printed; polling goes on with the status passed in by
			// the caller.
			retValue = callback.getStatusObject(statusUrl, credentials);
			status = callback.getStatus(retValue);
			notifyStatusUpdated(retValue);
		} catch (Exception e) {
			e.printStackTrace();
		}

		long firstErrorTime = 0;

		boolean poll = true;
		// Between fetches the loop re-runs the completion and interrupt check without sleeping.
		while (poll) {
			boolean complete = callback.isComplete(status);
			if (complete || Thread.currentThread().isInterrupted()) {
				poll = false;
				break;
			}
			long currentTime = System.currentTimeMillis();
			long execTime = currentTime - pollStart;

			// the longer the job runs, the less often it is polled
			long interval = pollInterval;
			// Example: at 10 s pollInterval is used, at 20 s 5000 ms, at 130 s 30000 ms, and after
			// 5 min 60000 ms; past 15 s these replace pollInterval even when it is larger.
			if (execTime > 300000L) {
				interval = 60000L;
			} else if (execTime > 120000L) {
				interval = 30000L;
			} else if (execTime > 15000L)
				interval = 5000L;
			long sleepTime = currentTime - start;
			if (sleepTime < interval) {
				continue;
			}

			try {
				retValue = callback.getStatusObject(statusUrl, credentials);
				status = callback.getStatus(retValue);
				notifyStatusUpdated(retValue);
				// A success resets the error window, so the next service error starts a new ten
				// minutes.
				firstErrorTime = 0;
			}

			catch (Exception rErr) {

				// service errors are retried on the next interval until they persist too long
				boolean retry = false;
				// Only EsriServiceException is retried, for up to 600000 ms after the first error
				// in a row; any other exception ends polling at once.
				if (rErr instanceof EsriServiceException) {
					if (firstErrorTime == 0L) {
						firstErrorTime = currentTime;
						retry = true;
					} else if (currentTime - firstErrorTime < 600000L) {
						retry = true;
					}
				}

				if (!retry) {
					// On giving up, the returned value is the callback's failure result, and the
					// loop exits at its next check because poll is false.
					retValue = callback.determineFailedStatus(rErr);
					poll = false;
					//exit polling
					if (listener != null) {
						listener.onError(rErr);
					}
				}
			}
			// Reset after every attempt, successful or not, so the next attempt waits a full
			// interval.
			start = System.currentTimeMillis();
		}
		return retValue;
	}

	private static final int MAX_ERROR_DURATION_MS = 600000;
	private PollingStatusCallback statusUpdateCallback;
	private CallbackListener listener;

	public void setCallbacks(PollingStatusCallback sucb,
			CallbackListener lstnr) {
		this.statusUpdateCallback = sucb;
		this.listener = lstnr;
	}

	void notifyStatusUpdated(Object serverResponse) {
		// Copied to a local so a concurrent setCallbacks cannot null it between the check and the
		// call.
		PollingStatusCallback temp = this.statusUpdateCallback;
		if (temp != null)
			temp.statusUpdated(serverResponse);
	}

	public abstract interface PollingStatusCallback
	{
		public abstract void statusUpdated(Object paramObject);
	}

	public abstract interface StatusCallback
	{
		public abstract Object getStatusObject(String paramString,
				UserCredentials userCredentials) throws IOException;

		public abstract Object getStatus(Object paramObject);

		public abstract boolean isComplete(Object paramObject);

		public abstract Object determineFailedStatus(Exception paramException);
	}
}

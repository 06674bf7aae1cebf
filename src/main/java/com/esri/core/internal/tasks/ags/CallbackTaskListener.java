package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.map.CallbackListener;

/**
 * Passes a task's outcome to a CallbackListener: a completed result (state 1) to onCallback, an
 * error to onError. Cancelled tasks and the null completion that follows an error are dropped.
 */
class CallbackTaskListener implements TaskListener {

	private final CallbackListener callback;

	CallbackTaskListener(CallbackListener callback) {
		this.callback = callback;
	}

	@Override
	public void onCompletion(short state, Object result) {
		if (callback != null && state == ON_OK)
			callback.onCallback(result);
	}

	@Override
	public void onError(Throwable error) {
		if (callback != null)
			callback.onError(error);
	}
}

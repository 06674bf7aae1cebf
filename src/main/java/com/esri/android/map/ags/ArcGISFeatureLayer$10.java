package com.esri.android.map.ags;

import android.util.Log;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;

class ArcGISFeatureLayer$10 implements TaskListener {
	final ArcGISFeatureLayer featureLayer;
	final String tag;
	final CallbackListener callback;

	ArcGISFeatureLayer$10(ArcGISFeatureLayer layer,
			String tag, CallbackListener callback) {
		this.featureLayer = layer;
		this.tag = tag;
		this.callback = callback;
	}

	/**
	 * Only task id 1 passes the edit results on. Any other id is dropped without calling the
	 * callback.
	 */
	public void onEditResults(short taskId, FeatureEditResult[] result) {
		if (taskId == 1) {
			this.callback.onCallback(result);
		}
	}
	
	@Override
	public void onCompletion(short taskId, Object result) {
		onEditResults(taskId, (FeatureEditResult[])result);
	}
	
	@Override
	public void onError(Throwable error) {
		this.callback.onError(error);
		Log.w("ArcGIS", error);
	}
}

package com.esri.android.map.ags;

import android.util.Log;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;

class ArcGISFeatureLayer$9 implements TaskListener {
	final ArcGISFeatureLayer featureLayer;
	final String tag;
	final CallbackListener callback;

	ArcGISFeatureLayer$9(ArcGISFeatureLayer layer,
			String tag, CallbackListener callback) {
		this.featureLayer = layer;
		this.tag = tag;
		this.callback = callback;
	}

	/**
	 * Only task id 1 passes the single edit result on. Other ids are dropped.
	 */
	public void onEditResult(short taskId, FeatureEditResult result) {
		if (taskId == 1) {
			this.callback.onCallback(result);
		}
	}
	

	@Override
	public void onCompletion(short taskId, Object result) {
		onEditResult(taskId, (FeatureEditResult)result);
	}
	
	@Override
	public void onError(Throwable error) {
		this.callback.onError(error);
		Log.w("ArcGIS", error);
	}
}

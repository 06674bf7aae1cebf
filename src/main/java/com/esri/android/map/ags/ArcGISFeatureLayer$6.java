package com.esri.android.map.ags;

import android.util.Log;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureSet;

class ArcGISFeatureLayer$6 implements TaskListener {
	final ArcGISFeatureLayer featureLayer;
	final String tag;
	final CallbackListener callback;

	ArcGISFeatureLayer$6(ArcGISFeatureLayer layer,
			String tag, CallbackListener callback) {
		this.featureLayer = layer;
		this.tag = tag;
		this.callback = callback;
	}

	/**
	 * For task id 1, fields are filled as in the plain feature-set listener. The callback is then
	 * served through notifyObjectIds rather than with the feature set.
	 */
	public void onFeatureSet(short taskId, FeatureSet result) {
		if (taskId == 1) {
			this.featureLayer.fillFeatureSetFields(result);
			this.featureLayer.notifyObjectIds(this.callback, result);
		}
	}
	
	@Override
	public void onCompletion(short taskId, Object result) {
		onFeatureSet(taskId, (FeatureSet)result);
	}
	
	@Override
	public void onError(Throwable error) {
		// The error goes to the callback first and is then logged as a warning.
		this.callback.onError(error);
		Log.w("ArcGIS", error);
	}
}

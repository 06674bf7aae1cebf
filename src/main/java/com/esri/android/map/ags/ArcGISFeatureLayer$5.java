package com.esri.android.map.ags;

import android.util.Log;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureSet;

class ArcGISFeatureLayer$5 implements TaskListener {
	final ArcGISFeatureLayer featureLayer;
	final String tag;
	final CallbackListener callback;

	ArcGISFeatureLayer$5(ArcGISFeatureLayer layer,
			String tag, CallbackListener callback) {
		this.featureLayer = layer;
		this.tag = tag;
		this.callback = callback;
	}

	/**
	 * For task id 1, the layer fills in the feature set's fields before the callback receives it.
	 * Other ids are dropped.
	 */
	public void onFeatureSet(short taskId, FeatureSet result) {
		if (taskId == 1) {
			this.featureLayer.fillFeatureSetFields(result);
			this.callback.onCallback(result);
		}
	}
	
	@Override
	public void onCompletion(short taskId, Object result) {
		onFeatureSet(taskId, (FeatureSet)result);
	}
	
	@Override
	public void onError(Throwable error) {
		this.callback.onError(error);
		Log.w("ArcGIS", error);
	}
}

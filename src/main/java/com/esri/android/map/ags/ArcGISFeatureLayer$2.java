package com.esri.android.map.ags;

import android.util.Log;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.Graphic;

class ArcGISFeatureLayer$2 implements TaskListener {
	final ArcGISFeatureLayer featureLayer;
	final String tag;
	final CallbackListener callback;
	final Graphic[] addedGraphics;
	final Graphic[] updatedGraphics;
	final Graphic[] deletedGraphics;

	ArcGISFeatureLayer$2(ArcGISFeatureLayer layer,
			String tag, CallbackListener callback,
			Graphic[] added, Graphic[] updated,
			Graphic[] deleted) {
		this.featureLayer = layer;
		this.tag = tag;
		this.callback = callback;
		this.addedGraphics = added;
		this.updatedGraphics = updated;
		this.deletedGraphics = deleted;
	}

	/**
	 * For task id 1, the local graphics are updated from the edit results before the caller's
	 * callback sees them. Other ids are ignored.
	 */
	public void onEditBatch(short taskId, FeatureEditResult[][] result) {
		if (taskId == 1) {
			this.featureLayer.applyEditResults(this.addedGraphics,
					this.updatedGraphics, this.deletedGraphics, result,
					this.callback);
			this.callback.onCallback(result);
		}
	}
	
	@Override
	public void onCompletion(short taskId, Object result) {
		onEditBatch(taskId, (FeatureEditResult[][])result);
	}
	
	@Override
	public void onError(Throwable error) {
		this.callback.onError(error);
		Log.w("ArcGIS", error);
	}
}

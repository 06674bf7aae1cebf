package com.esri.android.map.ags;

import android.util.Log;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;

class ArcGISFeatureLayer$11 implements TaskListener {
	final ArcGISFeatureLayer featureLayer;
	final String tag;
	final CallbackListener callback;

	ArcGISFeatureLayer$11(ArcGISFeatureLayer layer,
			String tag, CallbackListener callback) {
		this.featureLayer = layer;
		this.tag = tag;
		this.callback = callback;
	}

	/**
	 * Only task id 1 passes the attachment infos on. Other ids are dropped silently.
	 */
	public void onAttachments(short taskId, AttachmentInfo[] result) {
		if (taskId == 1) {
			this.callback.onCallback(result);
		}
	}
	
	@Override
	public void onCompletion(short taskId, Object result) {
		onAttachments(taskId, (AttachmentInfo[])result);
	}
	
	@Override
	public void onError(Throwable error) {
		this.callback.onError(error);
		Log.w("ArcGIS", error);
	}
}

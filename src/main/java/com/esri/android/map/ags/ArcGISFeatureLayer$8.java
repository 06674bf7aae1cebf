package com.esri.android.map.ags;

import android.util.Log;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.ags.query.Query;

import java.util.ArrayList;

/**
 * Like the cached-feature query, but the callback gets the raw object id array from native code
 * instead of graphics.
 */
class ArcGISFeatureLayer$8 implements Runnable {
	final ArcGISFeatureLayer featureLayer;
	final long layerHandle;
	final Query query;
	final CallbackListener callback;

	ArcGISFeatureLayer$8(ArcGISFeatureLayer layer,
			long handle, Query query,
			CallbackListener callback) {
		this.featureLayer = layer;
		this.layerHandle = handle;
		this.query = query;
		this.callback = callback;
	}

	public void run() {
		try {
			// An uninitialized layer reports UnsupportedOperationException instead of querying.
			if (this.featureLayer.isInitialized()) {
				ArrayList<String> outFieldList = new ArrayList<String>();
				if ((this.featureLayer.objectIdField != null)
						&& (this.featureLayer.objectIdField.length() > 0))
					outFieldList.add(this.featureLayer.objectIdField);
				int[] ids = this.featureLayer.nativeQueryOIDs(
						this.layerHandle, this.query.getObjectIds(),
						this.query.getGeometry() == null ? null
								: GeometryEngine.geometryToEsriShape(this.query
										.getGeometry()),
						this.featureLayer.getObjectIdField());
				// The array is passed on unchanged, so the callback may receive null or an empty
				// array.
				this.callback.onCallback(ids);
				return;
			}
			this.callback
					.onError(new UnsupportedOperationException(
							"Layer is not initialized."));

			return;
		} catch (Exception e) {
			// Failures are logged and then forwarded to the callback.
			Log.e("ArcGIS", "query Cached FeaturesID Failed.", e);
			this.callback.onError(e);
		}
	}
}

package com.esri.android.map.ags;

import android.util.Log;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.ags.query.Query;

import java.util.ArrayList;

/**
 * Answers a query from the layer's cached features through native code, matching by object ids and
 * geometry.
 */
class ArcGISFeatureLayer$7 implements Runnable {
	final ArcGISFeatureLayer featureLayer;
	final long layerHandle;
	final Query query;
	final CallbackListener callback;

	ArcGISFeatureLayer$7(ArcGISFeatureLayer layer,
			long handle, Query query,
			CallbackListener callback) {
		this.featureLayer = layer;
		this.layerHandle = handle;
		this.query = query;
		this.callback = callback;
	}

	public void run() {
		try {
			// An uninitialized layer reports UnsupportedOperationException to the callback instead
			// of querying.
			if (this.featureLayer.isInitialized()) {
				ArrayList<String> outFieldList = new ArrayList<String>();
				if (this.featureLayer.options.outFields != null) {
					for (String s : this.featureLayer.options.outFields) {
						if ((s != null) && (s.equals("*")))
							break;
						outFieldList.add(s);
					}
				}

				// A query without geometry passes null to the native call. Otherwise the geometry
				// is converted to an Esri shape first.
				int[] ids = this.featureLayer.nativeQueryFeaturesGID(
						this.layerHandle, this.query.getObjectIds(),
						this.query.getGeometry() == null ? null
								: GeometryEngine.geometryToEsriShape(this.query
										.getGeometry()),
						this.featureLayer.getObjectIdField());
				FeatureSet result = null;
				if ((ids != null) && (ids.length > 0)) {
					ArrayList<Graphic> graphics = new ArrayList<Graphic>();
					// Ids with no cached graphic are skipped, so the result can hold fewer
					// graphics than ids.
					for (int i : ids) {
						Graphic g = this.featureLayer.getGraphic(i);
						if (g != null) {
							graphics.add(g);
						}
					}
					// When nothing matches, the callback receives null rather than an empty
					// feature set.
					if (!graphics.isEmpty()) {
						result = new FeatureSet();
						result.setSpatialReference(this.featureLayer
								.getSpatialReference());
						result.setGraphics(graphics
								.toArray(new Graphic[0]));
					}
				}
				this.callback.onCallback(result);
				return;
			}
			this.callback
					.onError(new UnsupportedOperationException(
							"Layer is not initialized."));

			return;
		} catch (Exception e) {
			Log.e("ArcGIS", "query Cached Features Failed.", e);
			this.callback.onError(e);
		}
	}
}

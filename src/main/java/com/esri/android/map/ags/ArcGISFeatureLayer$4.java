package com.esri.android.map.ags;

import android.util.Log;

import java.util.TimerTask;

 class ArcGISFeatureLayer$4 extends TimerTask {
	final ArcGISFeatureLayer featureLayer;

	ArcGISFeatureLayer$4(ArcGISFeatureLayer layer) {
		this.featureLayer = layer;
	}

	/**
	 * Runs on expiry; isAutoRefreshOnExpiration supplies the refresh argument.
	 */
	public void run() {
		Log.i("ArcGIS", "Features expired.");
		this.featureLayer.refreshFeatures(this.featureLayer
				.isAutoRefreshOnExpiration());
	}
}

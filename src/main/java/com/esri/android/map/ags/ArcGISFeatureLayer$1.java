package com.esri.android.map.ags;

/**
 * Running this task calls the layer's initLayer.
 */
class ArcGISFeatureLayer$1 implements Runnable {
	final ArcGISFeatureLayer layer;

	ArcGISFeatureLayer$1(ArcGISFeatureLayer layer) {
		this.layer = layer;
	}

	public void run() {
		this.layer.initLayer();
	}
}

package com.esri.android.map.osm;

/**
 * Runs initLayer on the executor thread for asynchronous loading.
 */
class OpenStreetMapLayer$1 implements Runnable {
	final OpenStreetMapLayer layer;

    OpenStreetMapLayer$1(OpenStreetMapLayer openstreetmaplayer)
    {
        layer = openstreetmaplayer;
    }

    @Override
	public void run() {
		layer.initLayer();
	}
}

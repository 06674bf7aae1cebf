package com.esri.android.map.event;

import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

/**
 * Implement this interface to get notified for {@link WebMap} loading event
 * related to {@link WebMapLayer}.
 */
public interface OnWebMapLoadListener extends OnMapEventListener {

	/**
	 * Event that get invoked when UI callback need to be constructed on a
	 * {@link WebMapLayer} load failure event.
	 * 
	 * @return the action to take
	 */
	public MapLoadAction onWebMapLoadError(MapView mapView, WebMap map,
			WebMapLayer webmapLayer, Layer layer, Throwable error,
			UserCredentials lastCredential);

	/**
	 * Called when a {@link Layer} is being added in a WebMap.
	 */
	public void onWebMapLayerAdd(MapView mapView, WebMap map,
			WebMapLayer webmapLayer, Layer layer, UserCredentials lastCredential);

}

package com.esri.android.map.event;

import com.esri.core.portal.BaseMap;

/**
 * Implement this interface to listen for WebMap Basemap switching event.
 */
public interface OnBaseMapSwitchListener extends OnWebMapLoadListener {

	/**
	 * Called when a WebMap Basemap switching event has occurred.
	 * 
	 * @param basemap
	 *            the new basemap applied to the current WebMap
	 * @param error
	 *            current error status for basemap switching. 'null' indicates
	 *            operation success, and a {@link Throwable} indicates an error.
	 */
	public void onBaseMapSwitchCompleted(BaseMap basemap, Throwable error);
}

/*
 * Watches the map view's status. On INITIALIZED it installs the pan listener, then configures and
 * starts the location display manager with the saved auto-pan mode and a LocationUpdateListener.
 * On INITIALIZATION_FAILED it asks the activity to show a complaint. Status changes reported for
 * any object other than the map view are ignored.
 */
package com.pellelio.britainroadatlas;

import com.esri.android.map.event.OnStatusChangedListener;

final class MapStatusListener implements OnStatusChangedListener {

	final BritainRoadAtlasActivity activity;

	MapStatusListener(BritainRoadAtlasActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onStatusChanged(Object aObject, OnStatusChangedListener.STATUS status) {
		if ((aObject == activity.mapView) && (status == OnStatusChangedListener.STATUS.INITIALIZED)) {
			activity.mapView.setOnPanListener(new MapPanListener(this));

			activity.locationDisplayManager = activity.mapView.getLocationDisplayManager();
			activity.locationDisplayManager.setAllowNetworkLocation(true);
			activity.locationDisplayManager.setAutoPanMode(activity.appSettings.autoPanMode);

			activity.locationDisplayManager.setAccuracyCircleOn(true);
			activity.locationDisplayManager.setShowLocation(true);
			activity.locationDisplayManager.setLocationListener(new LocationUpdateListener(this));
			// start comes after the listener and every option are set, so the first fix is handled
			// with all of them in place.
			activity.locationDisplayManager.start();
		}

		if ((status == OnStatusChangedListener.STATUS.INITIALIZATION_FAILED) && (aObject == activity.mapView)) {
			activity.complain("There was a problem with the map - please contact developer.");
		}

	}

}

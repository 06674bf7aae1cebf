/*
 * Receives device location fixes from the location display manager that MapStatusListener starts,
 * and stores each fix in the activity's shared appSettings. Depending on the settings, it
 * re-applies LOCATION auto-pan and recentres the map on the fix. The provider and status callbacks
 * do nothing.
 */
package com.pellelio.britainroadatlas;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.esri.android.map.LocationDisplayManager;

final class LocationUpdateListener implements LocationListener {

	final MapStatusListener mapStatusListener;

	LocationUpdateListener(MapStatusListener mapStatusListener) {
		this.mapStatusListener = mapStatusListener;
	}

	@Override
	public final void onLocationChanged(Location location) {
		// Stored on every fix, even when auto-pan is off, so appSettings.location always holds the
		// latest fix.
		mapStatusListener.activity.appSettings.location = location;

		if (mapStatusListener.activity.appSettings.autoPanMode == LocationDisplayManager.AutoPanMode.LOCATION) {
			mapStatusListener.activity.locationDisplayManager
					.setAutoPanMode(mapStatusListener.activity.appSettings.autoPanMode);
		}
		if (mapStatusListener.activity.appSettings.autoPanEnabled) {
			mapStatusListener.activity.showLocation(location, false);
		}
	}

	@Override
	public final void onProviderDisabled(String provider) {
	}

	@Override
	public final void onProviderEnabled(String provider) {
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
	}
}

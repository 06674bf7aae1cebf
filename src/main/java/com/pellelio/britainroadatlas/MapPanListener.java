/*
 * Updates the on-screen cursor location while the user drags the map. After each pointer move, and
 * only when auto-pan is off, it records the map centre in appSettings.lastPoint. It converts that
 * centre through LatLonConverter to latitude and longitude, formats it in the user's chosen
 * coordinate format and shows it in the activity's location text view. The other three pan
 * callbacks do nothing.
 */
package com.pellelio.britainroadatlas;

import android.location.Location;
import android.view.View;

import com.esri.android.map.event.OnPanListener;
import com.pellelio.britainroadatlas.common.AppUtils;
import com.pellelio.geo.conversion.LatLonConverter;
import com.pellelio.geo.coords.Coordinate3D;

final class MapPanListener implements OnPanListener {
	final MapStatusListener mapStatusListener;

	MapPanListener(MapStatusListener mapStatusListener) {
		this.mapStatusListener = mapStatusListener;
	}

	@Override
	public final void postPointerMove(float fromX, float fromY, float toX, float toY) {

		if (!mapStatusListener.activity.appSettings.autoPanEnabled) {
			Location mapLocation;
			mapStatusListener.activity.appSettings.lastPoint = mapStatusListener.activity.mapView.getCenter();
			// The provider string is only a label; this Location just carries the converted
			// coordinates to AppUtils.formatLocation.
			mapLocation = new Location("dummy");
			Coordinate3D mapCoordinate = LatLonConverter.toGridCoordinate(
					mapStatusListener.activity.appSettings.lastPoint.getX(),
					mapStatusListener.activity.appSettings.lastPoint.getY());

			// The intermediate result's latitude and longitude fields go straight into toLatLon,
			// whose result supplies the values copied into mapLocation.
			mapCoordinate = LatLonConverter.toLatLon(mapCoordinate.latitude, mapCoordinate.longitude);

			mapLocation.setLatitude(mapCoordinate.latitude);
			mapLocation.setLongitude(mapCoordinate.longitude);
			String cursorText = AppUtils
					.formatLocation(mapLocation, mapStatusListener.activity.appSettings.coordinateFormat);

			mapStatusListener.activity.locationText.setVisibility(View.VISIBLE);
			mapStatusListener.activity.locationText
					.setText(mapStatusListener.activity.getResources().getString(R.string.cursorLocation) + cursorText);
		}
	}

	@Override
	public final void prePointerMove(float fromX, float fromY, float toX, float toY) {
	}

	@Override
	public final void prePointerUp(float fromX, float fromY, float toX, float toY) {
	}

	@Override
	public final void postPointerUp(float fromX, float fromY, float toX, float toY) {
	}

}

package com.pellelio.britainroadatlas;

import android.location.Location;

import com.esri.android.map.LocationDisplayManager;
import com.esri.core.geometry.Point;
import com.pellelio.geo.model.LengthUnit;

/**
 * Class to hold current location details
 */
public final class LocationState {

    // current location
    Location location = null;

    // GPS and compass enabled status
    boolean gpsEnabled = false;
    boolean compassEnabled = false;

    boolean autoPanEnabled;

    /**
     * Numeric string, kept as given; setModeValue parses it.
     */
    private String modeValue = "0";

    Point lastPoint;

    LocationDisplayManager.AutoPanMode autoPanMode = LocationDisplayManager.AutoPanMode.OFF;
    int panCount = 0;

    LengthUnit units = LengthUnit.M;

    /**
     * Coordinate format code from the spatial reference setting (see AppUtils.formatLocation).
     */
    int coordinateFormat = 2;

    boolean fullMapInstalled = false;
    boolean premiumPurchased = false;
    boolean upgradeShown = false;

    public final void setModeValue(String modeValue) {
        this.modeValue = modeValue;
        // A non-numeric value throws. Any number other than 0 or 1 is stored but leaves
        // autoPanMode and autoPanEnabled unchanged.
        switch (Integer.parseInt(modeValue)) {
            case 0:  // no auto-pan
                autoPanMode = LocationDisplayManager.AutoPanMode.OFF;
                autoPanEnabled = false;
                break;
            case 1:  // centre on current gps position
                autoPanMode = LocationDisplayManager.AutoPanMode.LOCATION;
                autoPanEnabled = true;
                break;
        }
    }

}

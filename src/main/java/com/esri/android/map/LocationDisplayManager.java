package com.esri.android.map;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;

/**
 * Shows the device location on a MapView. It listens to the Android LocationManager, draws the
 * latest fix (and its accuracy circle) in the map's spatial reference, and in LOCATION mode keeps
 * the map centred on it.
 */
public class LocationDisplayManager {

  /**
   * How the map follows the location. The value is the mode's index, as MapView keeps it in its
   * retained state.
   */
  public enum AutoPanMode {
    /** The map does not move with the location. */
    OFF,
    /** The map is centred on every new location. */
    LOCATION;

    public int getValue() {
      return ordinal();
    }
  }

  private static final long MIN_TIME_MS = 1000;
  private static final float MIN_DISTANCE_M = 0;
  private static final int CIRCLE_VERTICES = 60;
  /** Metres per degree of latitude, to find the accuracy radius in map units. */
  private static final double METRES_PER_DEGREE = 111320.0;

  private final MapView mapView;
  private AutoPanMode autoPanMode = AutoPanMode.OFF;
  private boolean allowNetworkLocation = false;
  private boolean accuracyCircleOn = true;
  private boolean showLocation = true;
  private LocationListener locationListener;
  private volatile boolean started = false;
  private boolean listening = false;
  private Location location;
  private Point mapPoint;
  private GraphicsLayer displayLayer;

  private final LocationListener updates = new LocationListener() {
    @Override
    public void onLocationChanged(Location loc) {
      onLocation(loc);
      if (locationListener != null)
        locationListener.onLocationChanged(loc);
    }

    @Override
    public void onProviderDisabled(String provider) {
      if (locationListener != null)
        locationListener.onProviderDisabled(provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
      if (locationListener != null)
        locationListener.onProviderEnabled(provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
      if (locationListener != null)
        locationListener.onStatusChanged(provider, status, extras);
    }
  };

  LocationDisplayManager(MapView mapView) {
    this.mapView = mapView;
  }

  public void setAllowNetworkLocation(boolean allow) {
    allowNetworkLocation = allow;
    // Applies at once when already listening.
    if (started && listening) {
      removeUpdates();
      requestUpdates();
    }
  }

  /**
   * Sets how the map follows the location. Choosing LOCATION with a known location centres the
   * map on it right away.
   */
  public void setAutoPanMode(AutoPanMode mode) {
    autoPanMode = mode == null ? AutoPanMode.OFF : mode;
    if (started && autoPanMode == AutoPanMode.LOCATION)
      panToLocation();
  }

  public AutoPanMode getAutoPanMode() {
    return autoPanMode;
  }

  public void setAccuracyCircleOn(boolean on) {
    accuracyCircleOn = on;
    if (started)
      draw();
  }

  public void setShowLocation(boolean show) {
    showLocation = show;
    if (started)
      draw();
  }

  /**
   * The listener gets every location update after it has been shown on the map.
   */
  public void setLocationListener(LocationListener listener) {
    locationListener = listener;
  }

  /**
   * @return the latest location, or null before the first fix.
   */
  public Location getLocation() {
    return location;
  }

  public boolean isStarted() {
    return started;
  }

  /**
   * Starts listening to location updates; the last known location is shown first.
   */
  public void start() {
    if (started)
      return;
    started = true;
    Location last = lastKnownLocation();
    if (last != null)
      onLocation(last);
    requestUpdates();
  }

  /**
   * Stops listening and removes the location from the map.
   */
  public void stop() {
    if (!started)
      return;
    started = false;
    removeUpdates();
    if (displayLayer != null) {
      displayLayer.removeAll();
      try {
        mapView.removeLayer(displayLayer);
      } catch (RuntimeException e) {
        // the layer was never added to the map
      }
      displayLayer = null;
    }
  }

  /**
   * Stops listening for a while, keeping the location shown; resume() listens again.
   */
  public void pause() {
    if (started)
      removeUpdates();
  }

  public void resume() {
    if (started && !listening)
      requestUpdates();
  }

  /**
   * Stops for good, as the MapView is recycled.
   */
  void shutdown() {
    stop();
    locationListener = null;
    location = null;
    mapPoint = null;
  }

  private LocationManager locationManager() {
    return (LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
  }

  private Location lastKnownLocation() {
    LocationManager lm = locationManager();
    if (lm == null)
      return null;
    Location best = null;
    String[] providers = allowNetworkLocation ? new String[] { LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER } : new String[] { LocationManager.GPS_PROVIDER };
    for (String provider : providers) {
      try {
        Location l = lm.getLastKnownLocation(provider);
        if (l != null && (best == null || l.getTime() > best.getTime()))
          best = l;
      } catch (SecurityException e) {
        Log.w("ArcGIS", "No permission for the location of " + provider, e);
      } catch (IllegalArgumentException e) {
        // no such provider on this device
      }
    }
    return best;
  }

  private void requestUpdates() {
    LocationManager lm = locationManager();
    if (lm == null)
      return;
    listening = request(lm, LocationManager.GPS_PROVIDER);
    if (allowNetworkLocation)
      listening = request(lm, LocationManager.NETWORK_PROVIDER) || listening;
  }

  private boolean request(LocationManager lm, String provider) {
    try {
      lm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, updates,
          Looper.getMainLooper());
      return true;
    } catch (SecurityException e) {
      Log.w("ArcGIS", "No permission for the location of " + provider, e);
    } catch (IllegalArgumentException e) {
      // no such provider on this device
    }
    return false;
  }

  private void removeUpdates() {
    LocationManager lm = locationManager();
    if (lm != null)
      lm.removeUpdates(updates);
    listening = false;
  }

  private void onLocation(Location loc) {
    if (loc == null || !started)
      return;
    location = loc;
    mapPoint = project(loc.getLongitude(), loc.getLatitude());
    draw();
    if (autoPanMode == AutoPanMode.LOCATION)
      panToLocation();
  }

  /**
   * @return the point in the map's spatial reference, or null while the map has none.
   */
  private Point project(double longitude, double latitude) {
    SpatialReference sr = mapView.getSpatialReference();
    if (sr == null)
      return null;
    if (sr.isWGS84())
      return new Point(longitude, latitude);
    return GeometryEngine.project(longitude, latitude, sr);
  }

  /**
   * Centres the map on the location without leaving the auto-pan mode (MapView.centerAt would
   * turn it off).
   */
  private void panToLocation() {
    if (mapPoint == null && location != null)
      mapPoint = project(location.getLongitude(), location.getLatitude());
    if (mapPoint == null || mapPoint.isEmpty() || mapView.surface == null)
      return;
    if (mapView.surface.setMapAnchor(mapPoint, true))
      mapView.refreshCallout();
  }

  private void draw() {
    if (mapPoint == null && location != null)
      mapPoint = project(location.getLongitude(), location.getLatitude());
    if (displayLayer == null) {
      if (!showLocation || mapPoint == null)
        return;
      displayLayer = new GraphicsLayer();
      mapView.addLayer(displayLayer);
    }
    displayLayer.removeAll();
    if (!showLocation || mapPoint == null || mapPoint.isEmpty())
      return;

    if (accuracyCircleOn && location.hasAccuracy() && location.getAccuracy() > 0) {
      Polygon circle = accuracyCircle(location.getAccuracy());
      if (circle != null) {
        SimpleFillSymbol fill = new SimpleFillSymbol(Color.argb(40, 0, 0, 255));
        fill.setOutline(new SimpleLineSymbol(Color.argb(120, 0, 0, 255), 1));
        displayLayer.addGraphic(new Graphic(circle, fill));
      }
    }
    Symbol symbol;
    if (mapView.gpsSymbol != null)
      symbol = new PictureMarkerSymbol(mapView.gpsSymbol);
    else
      symbol = new SimpleMarkerSymbol(Color.BLUE, 12, SimpleMarkerSymbol.STYLE.CIRCLE);
    displayLayer.addGraphic(new Graphic(mapPoint, symbol));
  }

  /**
   * The radius in map units is the distance to the point that lies the accuracy (in metres)
   * further north.
   */
  private Polygon accuracyCircle(float accuracyMetres) {
    Point north = project(location.getLongitude(), location.getLatitude() + accuracyMetres
        / METRES_PER_DEGREE);
    if (north == null || north.isEmpty())
      return null;
    double dx = north.getX() - mapPoint.getX();
    double dy = north.getY() - mapPoint.getY();
    double radius = Math.sqrt(dx * dx + dy * dy);
    if (radius <= 0)
      return null;
    Polygon circle = new Polygon();
    for (int i = 0; i < CIRCLE_VERTICES; i++) {
      double a = 2 * Math.PI * i / CIRCLE_VERTICES;
      Point p = new Point(mapPoint.getX() + radius * Math.cos(a), mapPoint.getY() + radius
          * Math.sin(a));
      if (i == 0)
        circle.startPath(p);
      else
        circle.lineTo(p);
    }
    circle.closeAllPaths();
    return circle;
  }
}

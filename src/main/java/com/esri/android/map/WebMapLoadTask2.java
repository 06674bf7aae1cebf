/*
 * Loads a web map's layers on a background thread and adds them to the MapView on the UI thread.
 * doInBackground passes the WebMap to loadLayers, which builds one list in the order base layers,
 * operational layers, then reference layers. Base and reference layers come from the
 * LayerSource2's explicit lists when it has any; otherwise they come from its basemap or the web
 * map's own basemap. Every base and reference layer is flagged as a web map base layer.
 * onPostExecute passes the list to addLayers, which adds the non-null entries in that order.
 */
package com.esri.android.map;

import android.os.AsyncTask;
import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.core.portal.BaseMap;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

import java.util.ArrayList;
import java.util.List;

class WebMapLoadTask2 extends AsyncTask<WebMap, Void, List> {
  private final MapView mapView;
  private final LayerSource2 source;
  private final OnWebMapLoadListener listener;
  
  public WebMapLoadTask2(final MapView mapView, final LayerSource2 source, final OnWebMapLoadListener listener) {
    this.listener = listener;
    this.mapView = mapView;
    this.source = source;
  }
  
  protected List loadLayers(final WebMap... maps) {
    final List result = new ArrayList();
    try {
      // Only the first WebMap is used; a null map gives an empty result.
      final WebMap webmap = (maps == null) ? null : maps[0];
      if (webmap == null) {
        return result;
      }
      final PortalItem item = webmap.getInfo();
      final Portal portal = (item != null) ? item.getPortal() : null;
      final WebMapLayerBuilder loader = new WebMapLayerBuilder(webmap, this.mapView, portal, true, this.listener);
      // Reference layers of the basemap are loaded after the operational layers.
      final List delayedreferencelayers = new ArrayList();
      // Explicit layers in the source win over any basemap, and the source's basemap wins over the
      // web map's.
      if (this.source == null || !this.source.hasLayers()) {
        BaseMap basemap = (this.source == null) ? null : this.source.getBaseMap();
        if (basemap == null) {
          basemap = webmap.getBaseMap();
        }
        if (basemap != null && basemap.getBaseMapLayers() != null && !basemap.getBaseMapLayers().isEmpty()) {
          final List cachedlayers = new ArrayList();
          for (final WebMapLayer lyr : basemap.getBaseMapLayers()) {
            // Reference layers are kept back so they can be loaded after the operational layers.
            if (lyr.isReference()) {
              delayedreferencelayers.add(lyr);
            }
            else {
              cachedlayers.add(lyr);
            }
          }
          final List lyrs = loader.loadLayers(cachedlayers);
          result.addAll(lyrs);
          for (final Layer lyr2 : (List<Layer>) lyrs) {
            lyr2.setWebMapBaselayer(true);
          }
        }
      }
      else {
        // Caller-supplied base layers are added as they are, without going through the builder.
        result.addAll(this.source.getBaseLayers());
        for (final Layer lyr2 : (List<Layer>) this.source.getBaseLayers()) {
          lyr2.setWebMapBaselayer(true);
        }
      }
      result.addAll(loader.loadLayers(webmap.getOperationalLayers()));
      // This repeats the test at 82, so explicit reference layers are used only together with
      // explicit base layers. Otherwise the held-back basemap reference layers are loaded, and
      // that list may be empty.
      if (this.source != null && this.source.hasLayers()) {
        result.addAll(this.source.getReferenceLayers());
        for (final Layer lyr3 : (List<Layer>) this.source.getReferenceLayers()) {
          lyr3.setWebMapBaselayer(true);
        }
      }
      else {
        final List lyrs2 = loader.loadLayers(delayedreferencelayers);
        result.addAll(lyrs2);
        for (final Layer lyr4 : (List<Layer>) lyrs2) {
          lyr4.setWebMapBaselayer(true);
        }
      }
    }
    catch (UnsupportedOperationException e2) {
      // Unsupported content is reported as a status and logged, and other failures go to
      // onWebMapError. In both cases the layers gathered before the failure are still returned and
      // added.
      this.mapView.dispatchStatus(OnStatusChangedListener.STATUS.fromInt(-3001));
      Log.e("ArcGIS", "Unsupported WebMap content.", e2);
    }
    catch (Throwable t) {
      this.mapView.onWebMapError(t);
    }
    return result;
  }
  
  protected void addLayers(final List layers) {
    super.onPostExecute(layers);
    if (this.mapView == null) {
      return;
    }
    for (final Layer lyr : (List<Layer>) layers) {
      // Null entries are skipped so that only real layers reach the map view.
      if (lyr == null) {
        continue;
      }
      this.mapView.addLayer(lyr);
    }
  }
  
  @Override
  protected List doInBackground(final WebMap... params) {
    return this.loadLayers(params);
  }
  
  @Override
  protected void onPostExecute(final List result) {
    this.addLayers(result);
  }
}

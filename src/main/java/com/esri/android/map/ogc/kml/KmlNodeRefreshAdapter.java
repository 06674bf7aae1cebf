/*
 * Forwards node refresh events from the internal KML layer to KmlLayer, which routes the event
 * names to its listener callbacks.
 */
package com.esri.android.map.ogc.kml;

import com.esri.core.internal.map.KmlLayerInternal;
import com.esri.core.map.ogc.kml.KmlNode;

class KmlNodeRefreshAdapter implements KmlLayerInternal.KmlNodeEventListener {

  final KmlLayer layer;

  KmlNodeRefreshAdapter(KmlLayer layer) {
    this.layer = layer;
  }

  @Override
  public void onNodeRefresh(String event, KmlNode node) {
    layer.dispatchNodeRefresh(event, node);
  }

}

/*
 * Relays spatial reference status callbacks from the internal KML layer to KmlLayer, which turns
 * negative statuses on remote sources into failure statuses.
 */
package com.esri.android.map.ogc.kml;

import com.esri.core.internal.map.KmlLayerInternal;

class SpatialReferenceAdapter implements KmlLayerInternal.SpatialReferenceCallback {
  
  final KmlLayer layer;
  
  SpatialReferenceAdapter(KmlLayer layer) {
    this.layer = layer;
  }
  
  @Override
  public void updateSpatialReferenceStatus(int status, Object obj) {
    layer.updateSpatialReferenceStatus(status, obj);
  }

}

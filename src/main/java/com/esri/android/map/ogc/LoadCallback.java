/*
 * Receives the objects a KmlTask produces while loading a document and attaches each to the owning
 * KMLLayer: feature layers become its point, line or polygon layer, network links become child
 * KMLLayers or wait in its pending list, and ground overlays become image layers. It writes the
 * owner's fields directly, which is why reloadContent clears them before each load.
 */
package com.esri.android.map.ogc;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.core.geometry.Geometry;
import com.esri.core.internal.value.GroundOverlayInfo;
import com.esri.core.internal.value.NetworkLinkInfo;
import com.esri.core.map.CallbackListener;

import java.util.ArrayList;

class LoadCallback implements CallbackListener {

    final KMLLayer owner;

    LoadCallback(KMLLayer owner) {
        this.owner = owner;
    }

    @Override
    public void onCallback(Object obj) {
        // Feature layers are added hidden and loadDocument shows them later; any geometry type
        // other than point, polyline or polygon throws.
        if (obj instanceof ArcGISFeatureLayer) {
            ArcGISFeatureLayer featureTable = (ArcGISFeatureLayer) obj;
            featureTable.setVisible(false);
            owner.addLayer(featureTable);
            if (featureTable.getGeometryType() == Geometry.Type.POINT) {
                owner.pointLayer = featureTable;
            } else if (featureTable.getGeometryType() == Geometry.Type.POLYLINE) {
                owner.lineLayer = featureTable;
            } else if (featureTable.getGeometryType() == Geometry.Type.POLYGON) {
                owner.polygonLayer = featureTable;
            } else {
                throw new RuntimeException("No Geometry type is defined for the feature layer");
            }
        } else if (obj instanceof NetworkLinkInfo) {
            NetworkLinkInfo nli = (NetworkLinkInfo) obj;
            String viewURL = nli.getHref();
            // A link without a view format loads at once from its href as an asynchronous child;
            // one with a view format waits until loadNetworkLinks can build its URL from the map
            // extent.
            if (nli.getViewFormat() == null) {
                KMLLayer subLayer = new KMLLayer(viewURL, owner.getDefaultSpatialReference(), nli, true);
                subLayer.parentLayer = owner;
                owner.addLayer(subLayer);
                owner.networkLinkLayers.add(subLayer);
            } else {
                owner.pendingNetworkLinks.add(nli);
            }
        } else if (obj instanceof GroundOverlayInfo) {
            GroundOverlayInfo image = (GroundOverlayInfo) obj;
            // The overlay's KML id is stored on the LabeledFeature so findFeature can match the
            // image layer through its first tile.
            LabeledFeature lFeature = new LabeledFeature(image
                    .getHref(), image.getExtent(), image.getSpatialReference(), image.getId());
            lFeature.setLabel(image.getName());
            lFeature.setLabel(image.getDescription());
            // The list is created on the first overlay, so it stays null for documents without
            // overlays.
            if (owner.groundOverlays == null) {
                owner.groundOverlays = new ArrayList();
            }
            ImageLayer imageLayer = new ImageLayer();
            owner.addLayer(imageLayer);
            owner.groundOverlays.add(imageLayer);
            imageLayer.setVisible(image.isVisible());
            imageLayer.addImage(lFeature);
        }
    }

    @Override
    public void onError(Throwable e) {
    }
}

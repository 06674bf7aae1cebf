/*
 * Holds either a BaseMap or explicit base and reference layer lists, and turns null lists into
 * empty ones so the getters and hasLayers never see null. The BaseMap constructor leaves both
 * lists empty, which makes the loader fall back to the basemap.
 */
package com.esri.android.map;

import com.esri.core.portal.BaseMap;

import java.util.Collections;
import java.util.List;

class LayerSource2 {
    private final BaseMap baseMap;
    private final List baseLayers;
    private final List referenceLayers;

    public LayerSource2(final BaseMap basemap) {
        this.baseMap = basemap;
        this.baseLayers = Collections.emptyList();
        this.referenceLayers = Collections.emptyList();
    }

    public LayerSource2(final List baselayers, final List reflayers) {
        this.baseMap = null;
        this.baseLayers = ((baselayers == null) ? Collections.emptyList() : baselayers);
        this.referenceLayers = ((reflayers == null) ? Collections.emptyList() : reflayers);
    }

    public BaseMap getBaseMap() {
        return this.baseMap;
    }

    public List getBaseLayers() {
        return this.baseLayers;
    }

    public List getReferenceLayers() {
        return this.referenceLayers;
    }

    /**
     * True when either explicit list has entries; a source built from a BaseMap always returns
     * false here.
     */
    public boolean hasLayers() {
        return !this.baseLayers.isEmpty() || !this.referenceLayers.isEmpty();
    }
}

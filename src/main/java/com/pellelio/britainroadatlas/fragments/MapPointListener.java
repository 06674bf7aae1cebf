package com.pellelio.britainroadatlas.fragments;

import com.esri.core.geometry.Point;

/**
 * Receives a map point picked in a list, e.g. a gazetteer search result.
 */
public interface MapPointListener {
    void onMapPointSelected(Point point);
}

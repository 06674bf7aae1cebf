package com.esri.android.map.ogc;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * A runtime class representing a labeled feature on the KMLLayer.
 */
class LabeledFeature extends CachedTile {

  String label;
  /**
   * This holds the feature's KML id. KMLLayer.findFeature compares it with a ground overlay's id.
   */
  int featureId;

  /**
   * Constructor of runtime labeled feature.
   * 
   * @param feature
   *          - The feature.
   * @param extent
   *          - The extent of the feature.
   * @param ref
   *          - The spatial reference of the feature.
   * @param featureId
   *          - The id of the feature in the KML document.
   */
  public LabeledFeature(String feature, Envelope extent, SpatialReference ref,
      int featureId) {
    super(feature, extent, ref);
    this.featureId = featureId;
  }

  /**
   * Set the label.
   * 
   * @param label
   *          - The label to set.
   */
  public void setLabel(String label) {
    this.label = label;
  }

  int getFeatureId() {
    return this.featureId;
  }

  /**
   * Get the label.
   * 
   * @return The label set.
   */
  public String getLabel() {
    return this.label;
  }
}

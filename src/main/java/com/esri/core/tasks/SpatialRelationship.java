package com.esri.core.tasks;

/**
 * How a query's geometry must relate to a feature's for the feature to match. Queries send it as
 * "esriSpatialRel" followed by the words of the name, each capitalised (ENVELOPE_INTERSECTS gives
 * "esriSpatialRelEnvelopeIntersects").
 */
public enum SpatialRelationship {
  /** The feature's geometry and the query geometry intersect. */
  INTERSECTS,
  /** Their envelopes intersect. */
  ENVELOPE_INTERSECTS,
  /** Their envelopes intersect, as the spatial index sees them. */
  INDEX_INTERSECTS,
  /** The query geometry contains the feature's. */
  CONTAINS,
  /** The two cross. */
  CROSSES,
  /** The two are equal. */
  EQUALS,
  /** The two overlap. */
  OVERLAPS,
  /** The two touch. */
  TOUCHES,
  /** The query geometry lies within the feature's. */
  WITHIN,
  /** The two relate as a relation string says. */
  RELATION;

  /**
   * The name a query's "spatialRel" takes, e.g. "esriSpatialRelIntersects".
   */
  @Override
  public String toString() {
    StringBuilder name = new StringBuilder("esriSpatialRel");
    for (String word : name().split("_")) {
      name.append(word.charAt(0)).append(word.substring(1).toLowerCase());
    }
    return name.toString();
  }
}

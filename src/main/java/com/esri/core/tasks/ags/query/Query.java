package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.TimeExtent;
import com.esri.core.tasks.SpatialRelationship;

/**
 * The parameters of a layer query: a where clause or search text, a geometry and how features
 * must relate to it, object ids, a time extent, whether only ids are wanted, the fields to return
 * and the spatial references the geometry is given in and the results are wanted in.
 */
public class Query {

  private String where;
  private String text;
  private Geometry geometry;
  private SpatialRelationship spatialRelationship = SpatialRelationship.INTERSECTS;
  private SpatialReference inSpatialReference;
  private SpatialReference outSpatialReference;
  private boolean returnGeometry = true;
  private String[] outFields;
  private int[] objectIds;
  private boolean returnIdsOnly;
  private double maxAllowableOffset = Double.NaN;
  private TimeExtent timeExtent;

  public Query() {
  }

  public String getWhere() {
    return where;
  }

  public void setWhere(String where) {
    this.where = where;
  }

  /**
   * Text matched against the layer's display field.
   */
  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public Geometry getGeometry() {
    return geometry;
  }

  public void setGeometry(Geometry geometry) {
    this.geometry = geometry;
  }

  public SpatialRelationship getSpatialRelationship() {
    return spatialRelationship;
  }

  public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
    this.spatialRelationship = spatialRelationship;
  }

  public SpatialReference getInSpatialReference() {
    return inSpatialReference;
  }

  public void setInSpatialReference(SpatialReference inSpatialReference) {
    this.inSpatialReference = inSpatialReference;
  }

  public SpatialReference getOutSpatialReference() {
    return outSpatialReference;
  }

  public void setOutSpatialReference(SpatialReference outSpatialReference) {
    this.outSpatialReference = outSpatialReference;
  }

  public boolean isReturnGeometry() {
    return returnGeometry;
  }

  public void setReturnGeometry(boolean returnGeometry) {
    this.returnGeometry = returnGeometry;
  }

  public String[] getOutFields() {
    return outFields;
  }

  public void setOutFields(String[] outFields) {
    this.outFields = outFields;
  }

  public int[] getObjectIds() {
    return objectIds;
  }

  public void setObjectIds(int[] objectIds) {
    this.objectIds = objectIds;
  }

  /**
   * The object ids widened to long; null when none are set.
   */
  public long[] getObjectIdsInLong() {
    if (objectIds == null) {
      return null;
    }
    long[] ids = new long[objectIds.length];
    for (int i = 0; i < objectIds.length; i++) {
      ids[i] = objectIds[i];
    }
    return ids;
  }

  public boolean isReturnIdsOnly() {
    return returnIdsOnly;
  }

  public void setReturnIdsOnly(boolean returnIdsOnly) {
    this.returnIdsOnly = returnIdsOnly;
  }

  /**
   * How far, in the out spatial reference's units, returned geometries may be generalised; NaN
   * when they are returned as they are.
   */
  public double getMaxAllowableOffset() {
    return maxAllowableOffset;
  }

  public void setMaxAllowableOffset(double maxAllowableOffset) {
    this.maxAllowableOffset = maxAllowableOffset;
  }

  public TimeExtent getTimeExtent() {
    return timeExtent;
  }

  public void setTimeExtent(TimeExtent timeExtent) {
    this.timeExtent = timeExtent;
  }

}

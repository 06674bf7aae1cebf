package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

import java.util.List;

/**
 * The features a query found, read one at a time by iterating; with the fields, display field and
 * object id field they come with.
 */
public abstract class FeatureResult implements Iterable<Object> {

  private String displayFieldName;
  private String objectIdFieldName;
  private List<Field> fields;
  private SpatialReference spatialReference;
  private Geometry.Type geometryType;
  private boolean exceededTransferLimit;

  protected FeatureResult() {
  }

  /**
   * The number of features the result holds.
   */
  public abstract long featureCount();

  public String getDisplayFieldName() {
    return displayFieldName;
  }

  public void setDisplayFieldName(String displayFieldName) {
    this.displayFieldName = displayFieldName;
  }

  public String getObjectIdFieldName() {
    return objectIdFieldName;
  }

  public void setObjectIdFieldName(String objectIdFieldName) {
    this.objectIdFieldName = objectIdFieldName;
  }

  public List<Field> getFields() {
    return fields;
  }

  public void setFields(List<Field> fields) {
    this.fields = fields;
  }

  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  public void setSpatialReference(SpatialReference spatialReference) {
    this.spatialReference = spatialReference;
  }

  public Geometry.Type getGeometryType() {
    return geometryType;
  }

  public void setGeometryType(Geometry.Type geometryType) {
    this.geometryType = geometryType;
  }

  public boolean isExceededTransferLimit() {
    return exceededTransferLimit;
  }

  public void setExceededTransferLimit(boolean exceededTransferLimit) {
    this.exceededTransferLimit = exceededTransferLimit;
  }

}

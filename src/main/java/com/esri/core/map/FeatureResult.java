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

  public void setDisplayFieldName(String displayFieldName) {
    this.displayFieldName = displayFieldName;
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

  public void setSpatialReference(SpatialReference spatialReference) {
    this.spatialReference = spatialReference;
  }

  public void setGeometryType(Geometry.Type geometryType) {
    this.geometryType = geometryType;
  }

  public void setExceededTransferLimit(boolean exceededTransferLimit) {
    this.exceededTransferLimit = exceededTransferLimit;
  }

}

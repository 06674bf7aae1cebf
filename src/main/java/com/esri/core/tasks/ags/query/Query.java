package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.TimeExtent;
import com.esri.core.tasks.SpatialRelationship;

import java.util.LinkedHashMap;
import java.util.Map;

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

  /**
   * The request parameters of a layer's query operation for this query: f=json, and each member
   * that is set under the operation's name for it ("where", "text", "geometry", "geometryType",
   * "spatialRel", "inSR", "objectIds", "outFields", "outSR", "returnGeometry", "returnIdsOnly",
   * "maxAllowableOffset", "time").
   */
  public Map<String, String> toRequestParams() {
    Map<String, String> params = new LinkedHashMap<String, String>();
    params.put("f", "json");
    if (where != null && where.length() > 0) {
      params.put("where", where);
    }
    if (text != null && text.length() > 0) {
      params.put("text", text);
    }
    if (geometry != null) {
      params.put("geometry", GeometryEngine.geometryToJson(null, geometry));
      params.put("geometryType", JsonUtils.geometryTypeToString(geometry.getType()));
      if (spatialRelationship != null) {
        params.put("spatialRel", spatialRelationship.toString());
      }
      if (inSpatialReference != null) {
        params.put("inSR", JsonUtils.spatialReferenceToJson(inSpatialReference));
      }
    }
    if (objectIds != null && objectIds.length > 0) {
      params.put("objectIds", JsonUtils.intArrayToString(objectIds));
    }
    if (outFields != null && outFields.length > 0) {
      params.put("outFields", JsonUtils.joinStrings(outFields));
    }
    if (outSpatialReference != null) {
      params.put("outSR", JsonUtils.spatialReferenceToJson(outSpatialReference));
    }
    params.put("returnGeometry", Boolean.toString(returnGeometry));
    if (returnIdsOnly) {
      params.put("returnIdsOnly", "true");
    }
    if (!Double.isNaN(maxAllowableOffset) && maxAllowableOffset > 0) {
      params.put("maxAllowableOffset", Double.toString(maxAllowableOffset));
    }
    if (timeExtent != null) {
      params.put("time", timeExtent.toString());
    }
    return params;
  }

}

package com.esri.core.tasks.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.TimeExtent;
import com.esri.core.tasks.SpatialRelationship;

import java.io.StringWriter;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;

/**
 * What a query asks of a table: a where clause, a geometry and how features must relate to it,
 * object ids, a time extent, the fields and statistics to return, and the spatial references
 * the geometry is given in and the results are wanted in.
 */
public class QueryParameters {

  private String where;
  private Geometry geometry;
  private SpatialRelationship spatialRelationship = SpatialRelationship.INTERSECTS;
  private SpatialReference inSpatialReference;
  private SpatialReference outSpatialReference;
  private String[] outFields;
  private long[] objectIds;
  private boolean returnGeometry = true;
  private double maxAllowableOffset = Double.NaN;
  private TimeExtent timeExtent;
  private OutStatistics[] outStatistics;

  public QueryParameters() {
  }

  public String getWhere() {
    return where;
  }

  public void setWhere(String where) {
    this.where = where;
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

  public String[] getOutFields() {
    return outFields;
  }

  public void setOutFields(String[] outFields) {
    this.outFields = outFields;
  }

  public long[] getObjectIds() {
    return objectIds;
  }

  public void setObjectIds(long[] objectIds) {
    this.objectIds = objectIds;
  }

  public boolean isReturnGeometry() {
    return returnGeometry;
  }

  public void setReturnGeometry(boolean returnGeometry) {
    this.returnGeometry = returnGeometry;
  }

  /**
   * How far, in the out spatial reference's units, returned geometries may be generalised; NaN
   * when they are returned as they are.
   */
  public double getMaxAllowableOffset() {
    return maxAllowableOffset;
  }

  public TimeExtent getTimeExtent() {
    return timeExtent;
  }

  public OutStatistics[] getOutStatistics() {
    return outStatistics;
  }

  /**
   * The query as one JSON object, under the names a layer's query operation takes its parameters
   * by: "where", "geometry" (geometry JSON in the in spatial reference), "geometryType",
   * "spatialRel", "inSR", "objectIds", "outFields", "returnGeometry", "outSR",
   * "maxAllowableOffset". Members that are not set are left out.
   */
  @SneakyThrows
  public String toJSON() {
    StringWriter writer = new StringWriter();
    JsonGenerator generator = JsonUtils.createGenerator(writer);
    generator.writeStartObject();
    writeMembers(generator);
    generator.writeEndObject();
    generator.close();
    return writer.toString();
  }

  @SneakyThrows
  void writeMembers(JsonGenerator generator) {
    JsonUtils.writeNonEmptyStringField(generator, "where", where);
    if (geometry != null) {
      generator.writeFieldName("geometry");
      generator.writeRawValue(GeometryEngine.geometryToJson(inSpatialReference, geometry));
      JsonUtils.writeNonEmptyStringField(generator, "geometryType", geometryTypeName(geometry));
      if (spatialRelationship != null) {
        generator.writeStringField("spatialRel", spatialRelationship.toString());
      }
    }
    if (inSpatialReference != null) {
      generator.writeFieldName("inSR");
      generator.writeRawValue(JsonUtils.spatialReferenceToJson(inSpatialReference));
    }
    if (objectIds != null) {
      generator.writeArrayFieldStart("objectIds");
      for (long id : objectIds) {
        generator.writeNumber(id);
      }
      generator.writeEndArray();
    }
    JsonUtils.writeStringArrayField(generator, "outFields", outFields);
    generator.writeBooleanField("returnGeometry", returnGeometry);
    if (outSpatialReference != null) {
      generator.writeFieldName("outSR");
      generator.writeRawValue(JsonUtils.spatialReferenceToJson(outSpatialReference));
    }
    if (!Double.isNaN(maxAllowableOffset)) {
      generator.writeNumberField("maxAllowableOffset", maxAllowableOffset);
    }
  }

  /**
   * The JSON name of the geometry's type; an envelope is named as one.
   */
  static String geometryTypeName(Geometry geometry) {
    return JsonUtils.geometryTypeToString(geometry.getType());
  }

}

package com.esri.core.tasks.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;

/**
 * What a related-records query asks: the features (by object id) whose related records are
 * wanted, through which relationship, which of those records (a definition expression), the
 * fields to return and the spatial reference results are wanted in.
 */
public class RelatedQueryParameters {

  private long[] objectIds;
  private long relationshipId = -1;
  private String[] outFields;
  private String definitionExpression;
  private SpatialReference outSpatialReference;
  private boolean returnGeometry = true;

  public long[] getObjectIds() {
    return objectIds;
  }

  /**
   * The relationship's id; -1 when not set.
   */
  public long getRelationshipId() {
    return relationshipId;
  }

  public String[] getOutFields() {
    return outFields;
  }

  public void setOutFields(String[] outFields) {
    this.outFields = outFields;
  }

  public String getDefinitionExpression() {
    return definitionExpression;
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

  /**
   * The query as one JSON object under the names the queryRelatedRecords operation takes:
   * "relationshipId", "outFields", "returnGeometry", "outSR".
   */
  @SneakyThrows
  public String toJSON() {
    StringWriter writer = new StringWriter();
    JsonGenerator generator = JsonUtils.createGenerator(writer);
    generator.writeStartObject();
    generator.writeNumberField("relationshipId", relationshipId);
    JsonUtils.writeStringArrayField(generator, "outFields", outFields);
    generator.writeBooleanField("returnGeometry", returnGeometry);
    if (outSpatialReference != null) {
      generator.writeFieldName("outSR");
      generator.writeRawValue(JsonUtils.spatialReferenceToJson(outSpatialReference));
    }
    generator.writeEndObject();
    generator.close();
    return writer.toString();
  }

}

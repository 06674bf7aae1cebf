/*
 * Builds the JSON for one "dynamicLayers" entry of a map service request. The constructors fix the
 * id and the layer source, and the setters add optional overrides. toJson embeds the JSON of each
 * part that is present.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;

/**
 * How a map service draws one layer on request (its "dynamicLayers" entry): the layer's source,
 * and a drawing info, definition expression and time options that override the service's.
 */
public class DynamicLayerInfo implements LayerInfoItem {

  private int id;
  private LayerSource source;
  private DrawingInfo drawingInfo;
  private String definitionExpression;
  private TimeOptions layerTimeOptions;

  /**
   * The service's own layer with the given id.
   */
  public DynamicLayerInfo(int id) {
    // With no other source given, the layer is drawn from the service's own layer of that id, with
    // no drawing override.
    this(id, null, new LayerMapSource(id));
  }

  public DynamicLayerInfo(int id, DrawingInfo drawingInfo, LayerSource source) {
    this.id = id;
    this.drawingInfo = drawingInfo;
    // A null source is replaced by the service's layer of the same id. So after either
    // constructor, source is never null.
    this.source = source == null ? new LayerMapSource(id) : source;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public void setId(int id) {
    // Only the id changes. A source built earlier keeps the id it was created with.
    this.id = id;
  }

  public void setDrawingInfo(DrawingInfo drawingInfo) {
    this.drawingInfo = drawingInfo;
  }

  public void setDefinitionExpression(String definitionExpression) {
    this.definitionExpression = definitionExpression;
  }

  public void setLayerTimeOptions(TimeOptions layerTimeOptions) {
    this.layerTimeOptions = layerTimeOptions;
  }

  /**
   * {"id":..,"source":{..},"definitionExpression":..,"drawingInfo":{..},"layerTimeOptions":{..}}.
   */
  @Override
  @SneakyThrows
  public String toJson() {
    StringWriter writer = new StringWriter();
    JsonGenerator generator = JsonUtils.createGenerator(writer);
    generator.writeStartObject();
    generator.writeNumberField("id", id);
    if (source != null) {
      generator.writeFieldName("source");
      // Each nested part comes from that part's own toJson and is inserted as raw JSON, not as a
      // quoted string.
      generator.writeRawValue(source.toJson());
    }
    JsonUtils.writeNonEmptyStringField(generator, "definitionExpression", definitionExpression);
    if (drawingInfo != null) {
      generator.writeFieldName("drawingInfo");
      generator.writeRawValue(drawingInfo.toJson());
    }
    // Time options are written only when the setter was given a non-null value.
    if (layerTimeOptions != null) {
      generator.writeFieldName("layerTimeOptions");
      generator.writeRawValue(layerTimeOptions.toJson());
    }
    generator.writeEndObject();
    generator.close();
    return writer.toString();
  }

}

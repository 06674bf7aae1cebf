/*
 * Reads and writes a layer's "drawingInfo" object. fromJson walks the members and keeps the
 * renderer, the transparency and the labelling. toJson writes them back in the same layout, using
 * the renderer's own JSON and the labelling text exactly as it was read.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.renderer.Renderer;

import java.io.StringWriter;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * How a layer is drawn: its renderer, transparency (0 to 100) and labelling.
 */
public class DrawingInfo {

  private Renderer renderer;
  /**
   * Stays 0 when the JSON has no "transparency" member.
   */
  private int transparency;
  private String labelingInfo;

  DrawingInfo() {
  }

  /**
   * Reads "drawingInfo". The parser must be on START_OBJECT, otherwise null is returned; it is
   * left on the matching END_OBJECT. The labelling is kept as its JSON text.
   */
  @SneakyThrows
  public static DrawingInfo fromJson(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    DrawingInfo info = new DrawingInfo();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String field = parser.getCurrentName();
      parser.nextToken();

      if ("renderer".equals(field)) {
        info.renderer = JsonUtils.readFeatureRenderer(parser);
      } else if ("transparency".equals(field)) {
        info.transparency = parser.getValueAsInt();
      } else if ("labelingInfo".equals(field)) {
        // The labelling is read as a whole tree. That moves the parser past it, and the tree is
        // kept as text. A JSON null, or no tree, leaves the field null.
        JsonNode node = JsonUtils.readTree(parser);
        info.labelingInfo = node == null || node.isNull() ? null : node.toString();
      } else {
        parser.skipChildren();
      }
    }
    return info;
  }

  @SneakyThrows
  public String toJson() {
    StringWriter writer = new StringWriter();
    JsonGenerator generator = JsonUtils.createGenerator(writer);
    generator.writeStartObject();
    if (renderer != null) {
      generator.writeFieldName("renderer");
      generator.writeRawValue(renderer.toJson());
    }
    // Written every time, as 0 if nothing set it. The renderer and labelling are left out when
    // they are null.
    generator.writeNumberField("transparency", transparency);
    if (labelingInfo != null) {
      generator.writeFieldName("labelingInfo");
      // The stored text goes out unchanged, so the labelling written matches the labelling that
      // was read.
      generator.writeRawValue(labelingInfo);
    }
    generator.writeEndObject();
    generator.close();
    return writer.toString();
  }

  public Renderer getRenderer() {
    return renderer;
  }

  public void setRenderer(Renderer renderer) {
    this.renderer = renderer;
  }

}

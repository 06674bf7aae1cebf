package com.esri.core.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A named extent of the map, as a web map's "bookmarks" hold it:
 * {"extent":{"xmin":..,"ymin":..,"xmax":..,"ymax":..,"spatialReference":{..}},"name":".."}.
 */
public class Bookmark {

  private String name;
  private Envelope extent;
  private SpatialReference spatialReference;

  public Bookmark() {
  }

  /**
   * Reads a bookmark from its JSON object. The parser may be on START_OBJECT or before it; any
   * other token gives null. The parser is left on the object's END_OBJECT.
   */
  @SneakyThrows

  public static Bookmark fromJson(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    Bookmark bookmark = new Bookmark();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String field = parser.getCurrentName();
      parser.nextToken();

      if ("name".equals(field)) {
        bookmark.name = parser.getText();
      } else if ("extent".equals(field)) {
        MapGeometry mapGeometry = GeometryEngine.jsonToGeometry(parser);
        if (mapGeometry != null && mapGeometry.getGeometry() instanceof Envelope) {
          bookmark.extent = (Envelope) mapGeometry.getGeometry();
          bookmark.spatialReference = mapGeometry.getSpatialReference();
        }
      } else {
        parser.skipChildren();
      }
    }
    return bookmark;
  }

  /**
   * Writes the bookmark as JSON, the layout fromJson reads.
   */
  @SneakyThrows

  public String toJson() {
    StringWriter writer = new StringWriter();
    JsonGenerator generator = JsonUtils.createGenerator(writer);
    generator.writeStartObject();
    if (extent != null) {
      generator.writeFieldName("extent");
      generator.writeRawValue(GeometryEngine.geometryToJson(spatialReference, extent));
    }
    JsonUtils.writeNonEmptyStringField(generator, "name", name);
    generator.writeEndObject();
    generator.close();
    return writer.toString();
  }

  public String getName() {
    return name;
  }

  public Envelope getExtent() {
    return extent;
  }

  @Override
  public String toString() {
    return "Bookmark [name=" + name + ", extent=" + extent + "]";
  }

}

package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * A feature drawn on the map: a geometry, the symbol it is drawn with and its attributes. A graphic
 * gets its uid from the layer that holds it; a graphic that is on no layer has the uid -1.
 */
public class Graphic implements Feature, Serializable {

  private static final long serialVersionUID = 1L;

  private transient Geometry geometry;
  private transient SpatialReference spatialReference;
  private Symbol symbol;
  private transient Map<String, Object> attributes;
  private int uid = -1;
  private int drawOrder;

  public Graphic(Geometry geometry, Symbol symbol) {
    this(geometry, symbol, null);
  }

  public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes) {
    this(geometry, symbol, attributes, 0);
  }

  public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes, int drawOrder) {
    this.geometry = geometry;
    this.symbol = symbol;
    // The attributes are copied, so later changes to the caller's map do not reach the graphic.
    this.attributes = new LinkedHashMap<String, Object>();
    if (attributes != null) {
      this.attributes.putAll(attributes);
    }
    this.drawOrder = drawOrder;
  }

  /**
   * A graphic that a layer already holds under the given uid.
   */
  Graphic(int uid, Geometry geometry, Symbol symbol, Map<String, Object> attributes, int drawOrder) {
    this(geometry, symbol, attributes, drawOrder);
    this.uid = uid;
  }

  @Override
  public Object getAttributeValue(String attributeName) {
    return attributes.get(attributeName);
  }

  /**
   * Returns a copy of the attributes: changing it leaves the graphic as it is.
   */
  @Override
  public Map<String, Object> getAttributes() {
    return new LinkedHashMap<String, Object>(attributes);
  }

  @Override
  public Geometry getGeometry() {
    return geometry;
  }

  /**
   * The id of a graphic is its uid.
   */
  @Override
  public long getId() {
    return uid;
  }

  /**
   * The spatial reference the geometry was read in, or null when it is not known.
   */
  @Override
  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  @Override
  public Symbol getSymbol() {
    return symbol;
  }

  public int getUid() {
    return uid;
  }

  void setSpatialReference(SpatialReference spatialReference) {
    this.spatialReference = spatialReference;
  }

  /**
   * Reads a graphic from its JSON object, {"geometry":{...},"symbol":{...},"attributes":{...}}.
   * The parser must be on START_OBJECT or just before it, otherwise null is returned; it is left
   * on the matching END_OBJECT.
   */
  @SneakyThrows

  public static Graphic fromJson(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    Geometry geometry = null;
    SpatialReference spatialReference = null;
    Symbol symbol = null;
    Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String name = parser.getCurrentName();
      parser.nextToken();

      if ("geometry".equals(name)) {
        MapGeometry mapGeometry = JsonUtils.readMapGeometry(parser);
        if (mapGeometry != null) {
          geometry = mapGeometry.getGeometry();
          spatialReference = mapGeometry.getSpatialReference();
        }
      } else if ("symbol".equals(name)) {
        // Read whole, so an unknown symbol type leaves no symbol and the parser in step.
        symbol = SymbolHelper.createSymbol(parser);
      } else if ("attributes".equals(name)) {
        JsonUtils.readAttributes(parser, attributes);
      } else {
        parser.skipChildren();
      }
    }
    Graphic graphic = new Graphic(geometry, symbol, attributes);
    graphic.spatialReference = spatialReference;
    return graphic;
  }

  /**
   * Writes the graphic as a JSON object with its attributes, geometry (in the given spatial
   * reference) and symbol, the layout fromJson reads.
   */
  @SneakyThrows
  public String toJson(SpatialReference spatialReference) {
    StringWriter writer = new StringWriter();
    // The mapping factory lets attribute values of any type be written as objects.
    JsonGenerator generator = new MappingJsonFactory().createJsonGenerator(writer);
    generator.writeStartObject();
    generator.writeFieldName("attributes");
    generator.writeObject(attributes);
    if (geometry != null) {
      generator.writeFieldName("geometry");
      generator.writeRawValue(GeometryEngine.geometryToJson(spatialReference, geometry));
    }
    if (symbol != null) {
      generator.writeFieldName("symbol");
      generator.writeRawValue(symbol.toJson());
    }
    generator.writeEndObject();
    generator.close();
    return writer.toString();
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
    out.writeObject(geometry == null ? null : GeometryEngine.geometryToJson(spatialReference, geometry));
    JsonUtils.writeMap(out, attributes);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    String geometryJson = (String) in.readObject();
    if (geometryJson != null) {
      MapGeometry mapGeometry = JsonUtils.readMapGeometry(JsonUtils.createParserFromString(geometryJson));
      geometry = mapGeometry.getGeometry();
      spatialReference = mapGeometry.getSpatialReference();
    }
    attributes = JsonUtils.readMap(in);
  }

  @Override
  public String toString() {
    return "Graphic [uid=" + uid + ", geometry=" + geometry + ", symbol=" + symbol + ", attributes="
        + attributes + "]";
  }

}

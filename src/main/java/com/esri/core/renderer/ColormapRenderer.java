/*
 * Serializes a raster colormap, held as pixel value to 0xAARRGGBB color, into colormap renderer
 * JSON. The TreeMap keeps the entries in ascending pixel-value order, so the array is written
 * sorted by value.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;

/**
 * Draws a raster by looking each pixel value up in a colormap: value to color (0xAARRGGBB).
 * JSON: {"type":"colormap","colormap":[[value,r,g,b],...]}.
 */
public class ColormapRenderer implements RasterRenderer {

  public static final String TYPE = "colormap";

  private final TreeMap<Integer, Integer> colormap = new TreeMap<Integer, Integer>();

  @Override
  @SneakyThrows
  public String toJson() {
    StringWriter writer = new StringWriter();
    JsonGenerator generator = JsonUtils.createGenerator(writer);
    generator.writeStartObject();
    generator.writeStringField("type", TYPE);
    generator.writeArrayFieldStart("colormap");
    for (Map.Entry<Integer, Integer> entry : colormap.entrySet()) {
      int color = entry.getValue();
      generator.writeStartArray();
      generator.writeNumber(entry.getKey());
      // Only red, green and blue are written, and alpha is dropped; for example, 0xFF336699 is
      // written as 51, 102, 153.
      generator.writeNumber((color >> 16) & 0xFF);
      generator.writeNumber((color >> 8) & 0xFF);
      generator.writeNumber(color & 0xFF);
      generator.writeEndArray();
    }
    generator.writeEndArray();
    generator.writeEndObject();
    generator.close();
    return writer.toString();
  }

}

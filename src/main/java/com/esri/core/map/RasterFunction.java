package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * A rendering rule of an image service: the raster function's name, its arguments (each kept as
 * its JSON text) and the name of its raster variable.
 * {"rasterFunction":..,"rasterFunctionArguments":{..},"variableName":..}.
 */
public class RasterFunction {

  private String functionName;
  private Map<String, String> arguments = new LinkedHashMap<String, String>();
  private String variableName;

  public RasterFunction(String functionName) {
    this.functionName = functionName;
  }

  /**
   * A copy of the given function.
   */
  public RasterFunction(RasterFunction other) {
    this.functionName = other.functionName;
    this.arguments.putAll(other.arguments);
    this.variableName = other.variableName;
  }

  /**
   * Reads the rule from its JSON object; anything but an object gives null. The parser is left on
   * the object's last token.
   */
  @SneakyThrows
  public static RasterFunction fromJson(JsonParser parser) {
    JsonNode node = JsonUtils.readTree(parser);
    if (node == null || !node.isObject()) {
      return null;
    }
    RasterFunction function = new RasterFunction(JsonUtils.getStringOrNull(node, "rasterFunction"));
    function.variableName = JsonUtils.getStringOrNull(node, "variableName");
    JsonNode args = node.get("rasterFunctionArguments");
    if (args != null && args.isObject()) {
      Iterator<Map.Entry<String, JsonNode>> it = args.getFields();
      while (it.hasNext()) {
        Map.Entry<String, JsonNode> entry = it.next();
        function.arguments.put(entry.getKey(), entry.getValue().toString());
      }
    }
    return function;
  }

  @SneakyThrows
  public String toJson() {
    StringWriter writer = new StringWriter();
    JsonGenerator generator = JsonUtils.createGenerator(writer);
    generator.writeStartObject();
    JsonUtils.writeNonEmptyStringField(generator, "rasterFunction", functionName);
    if (!arguments.isEmpty()) {
      generator.writeObjectFieldStart("rasterFunctionArguments");
      for (Map.Entry<String, String> entry : arguments.entrySet()) {
        generator.writeFieldName(entry.getKey());
        generator.writeRawValue(entry.getValue());
      }
      generator.writeEndObject();
    }
    JsonUtils.writeNonEmptyStringField(generator, "variableName", variableName);
    generator.writeEndObject();
    generator.close();
    return writer.toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof RasterFunction)) {
      return false;
    }
    return toJson().equals(((RasterFunction) obj).toJson());
  }

  @Override
  public int hashCode() {
    return toJson().hashCode();
  }

}

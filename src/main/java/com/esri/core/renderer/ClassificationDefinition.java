package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * How a service is asked to classify features into a renderer (generateRenderer's
 * "classificationDef"): its "type", the symbol each class starts from and the color ramp the
 * classes are colored along.
 */
public abstract class ClassificationDefinition {

  protected String _type;
  protected Symbol baseSymbol;
  protected RampDefinition colorRamp;

  protected ClassificationDefinition() {
  }

  /**
   * Reads "type", "baseSymbol" and an algorithmic "colorRamp" ({"fromColor","toColor","algorithm"}).
   */
  protected ClassificationDefinition(JsonNode node) {
    _type = JsonUtils.getStringOrNull(node, "type");
    JsonNode symbolNode = node.get("baseSymbol");
    if (symbolNode != null && !symbolNode.isNull()) {
      baseSymbol = SymbolHelper.parseSymbol(symbolNode);
    }
    JsonNode rampNode = node.get("colorRamp");
    if (rampNode != null && rampNode.isObject()) {
      colorRamp = new RampDefinition(JsonUtils.getColor(rampNode, "fromColor", 0),
          JsonUtils.getColor(rampNode, "toColor", 0),
          RampDefinition.Algorithm.fromString(JsonUtils.getStringOrNull(rampNode, "algorithm")));
    }
  }

  /**
   * Writes the fields into an object the caller has opened; subclasses add theirs after these.
   */
  @SneakyThrows
  protected void toJson(JsonGenerator generator) {
    JsonUtils.writeNonEmptyStringField(generator, "type", _type);
    if (baseSymbol != null) {
      generator.writeFieldName("baseSymbol");
      generator.writeRawValue(baseSymbol.toJson());
    }
    if (colorRamp != null) {
      generator.writeObjectFieldStart("colorRamp");
      generator.writeStringField("type", "algorithmic");
      colorRamp.toJson(generator);
      generator.writeEndObject();
    }
  }

}

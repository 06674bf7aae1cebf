package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.StringWriter;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * The base of the feature renderers: their JSON "type", and how a symbol's rotation is read from
 * the features (an expression such as "[heading]", measured geographically or arithmetically).
 */
public abstract class BaseRenderer implements Renderer {

  private static final long serialVersionUID = 1L;

  RotationType rotationType;
  String rotationExpression;

  protected BaseRenderer() {
  }

  /**
   * Reads "rotationType" and "rotationExpression"; a null node reads nothing.
   */
  protected BaseRenderer(JsonNode json) throws IOException {
    if (json == null) {
      return;
    }
    rotationType = RotationType.fromString(JsonUtils.getStringOrNull(json, "rotationType"));
    rotationExpression = JsonUtils.getStringOrNull(json, "rotationExpression");
  }

  /**
   * The renderer's JSON "type".
   */
  protected abstract String getType();

  @Override
  @SneakyThrows
  public String toJson() {
    StringWriter writer = new StringWriter();
    JsonGenerator generator = JsonUtils.createGenerator(writer);
    generator.writeStartObject();
    toJson(generator);
    generator.writeEndObject();
    generator.close();
    return writer.toString();
  }

  /**
   * Writes the renderer's fields into an object the caller has opened: "type" and the rotation;
   * subclasses add theirs after these.
   */
  @SneakyThrows
  protected void toJson(JsonGenerator generator) {
    generator.writeStringField("type", getType());
    if (rotationType != null) {
      generator.writeStringField("rotationType", rotationType.getValue());
    }
    JsonUtils.writeNonEmptyStringField(generator, "rotationExpression", rotationExpression);
  }

}

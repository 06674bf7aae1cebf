package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A template for new features: a name, a description, the attributes a new feature starts with
 * (its prototype) and the tool to draw it with.
 */
public class FeatureTemplate {

  /**
   * The tool a template's features are drawn with; the JSON names each as "esriFeatureEditTool...".
   */
  public enum DRAWING_TOOL {
    NONE("esriFeatureEditToolNone"), POINT("esriFeatureEditToolPoint"), LINE("esriFeatureEditToolLine"),
    POLYGON("esriFeatureEditToolPolygon"), FREEHAND("esriFeatureEditToolFreehand"),
    AUTOCOMPLETE_POLYGON("esriFeatureEditToolAutoCompletePolygon"), CIRCLE("esriFeatureEditToolCircle"),
    ELLIPSE("esriFeatureEditToolEllipse"), RECTANGLE("esriFeatureEditToolRectangle"),
    TRIANGLE("esriFeatureEditToolTriangle"), ARROW("esriFeatureEditToolArrow"), TEXT("esriFeatureEditToolText");

    private final String value;

    DRAWING_TOOL(String value) {
      this.value = value;
    }

    /**
     * The tool with the given JSON name; NONE for an unknown or null name.
     */
    public static DRAWING_TOOL fromString(String value) {
      for (DRAWING_TOOL tool : values()) {
        if (tool.value.equals(value)) {
          return tool;
        }
      }
      return NONE;
    }
  }

  private String name;
  private String description;
  private Map<String, Object> prototype;
  private DRAWING_TOOL drawingTool = DRAWING_TOOL.NONE;

  FeatureTemplate() {
  }

  public FeatureTemplate(String name, String description, Map<String, Object> prototype,
      DRAWING_TOOL drawingTool) {
    this.name = name;
    this.description = description;
    this.prototype = prototype;
    this.drawingTool = drawingTool == null ? DRAWING_TOOL.NONE : drawingTool;
  }

  /**
   * Reads a template from its JSON object,
   * {"name":..,"description":..,"prototype":{"attributes":{..}},"drawingTool":..}. The parser must
   * be on START_OBJECT, otherwise null is returned; it is left on the matching END_OBJECT.
   */
  @SneakyThrows

  public static FeatureTemplate fromJson(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    FeatureTemplate template = new FeatureTemplate();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String field = parser.getCurrentName();
      parser.nextToken();

      if ("name".equals(field)) {
        template.name = parser.getText();
      } else if ("description".equals(field)) {
        template.description = parser.getText();
      } else if ("drawingTool".equals(field)) {
        template.drawingTool = DRAWING_TOOL.fromString(parser.getText());
      } else if ("prototype".equals(field)) {
        if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
          while (parser.nextToken() != JsonToken.END_OBJECT) {
            String protoField = parser.getCurrentName();
            parser.nextToken();
            if ("attributes".equals(protoField)) {
              template.prototype = new LinkedHashMap<String, Object>();
              JsonUtils.readAttributes(parser, template.prototype);
            } else {
              parser.skipChildren();
            }
          }
        } else {
          parser.skipChildren();
        }
      } else {
        parser.skipChildren();
      }
    }
    return template;
  }

  public String getName() {
    return name;
  }

  /**
   * Returns a copy of the attributes a new feature starts with, or null when the template has
   * none.
   */
  public Map<String, Object> getPrototype() {
    return prototype == null ? null : new LinkedHashMap<String, Object>(prototype);
  }

  @Override
  public String toString() {
    return "FeatureTemplate [name=" + name + ", description=" + description + ", prototype="
        + prototype + ", drawingTool=" + drawingTool + "]";
  }

}

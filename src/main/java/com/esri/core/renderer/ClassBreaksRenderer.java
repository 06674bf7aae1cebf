/*
 * Picks a symbol for each feature by placing the numeric value of one attribute into ordered class
 * breaks, and converts the renderer to and from classBreaks renderer JSON. The JsonNode
 * constructors read the renderer and each classBreakInfos entry. getSymbol walks the breaks in
 * list order, carrying a lower bound taken from the previous break's maximum. toTemplates turns
 * each break into an editing template, and toJson writes the base type and rotation first, then
 * this renderer's own fields.
 */
package com.esri.core.renderer;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Draws each feature with the symbol of the class its numeric field value falls in: a class takes
 * the values above the previous class's maximum (or the renderer's minimum, for the first) up to
 * and including its own maximum. Features in no class get the default symbol.
 */
public class ClassBreaksRenderer extends BaseRenderer {

  private static final long serialVersionUID = 1L;

  public static final String TYPE = "classBreaks";

  /**
   * One class: its value range, symbol, label and description.
   */
  public static class ClassBreak implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * NaN marks a break without its own minimum: getSymbol then uses the carried lower bound, and
     * toJson leaves the member out.
     */
    double classMinValue = Double.NaN;
    /**
     * A break read from JSON without a numeric classMaxValue keeps 0 as its maximum.
     */
    double classMaxValue;
    String label;
    String description;
    Symbol symbol;

    ClassBreak(JsonNode node) {
      JsonNode min = node.get("classMinValue");
      if (min != null && min.isNumber()) {
        classMinValue = min.getDoubleValue();
      }
      JsonNode max = node.get("classMaxValue");
      if (max != null && max.isNumber()) {
        classMaxValue = max.getDoubleValue();
      }
      label = JsonUtils.getStringOrNull(node, "label");
      description = JsonUtils.getStringOrNull(node, "description");
      JsonNode symbolNode = node.get("symbol");
      if (symbolNode != null && !symbolNode.isNull()) {
        symbol = SymbolHelper.parseSymbol(symbolNode);
      }
    }

    @SneakyThrows
    void toJson(JsonGenerator generator) {
      generator.writeStartObject();
      if (!Double.isNaN(classMinValue)) {
        generator.writeNumberField("classMinValue", classMinValue);
      }
      // The maximum is always written, even when the JSON it was read from had none.
      generator.writeNumberField("classMaxValue", classMaxValue);
      JsonUtils.writeNonEmptyStringField(generator, "label", label);
      JsonUtils.writeNonEmptyStringField(generator, "description", description);
      if (symbol != null) {
        generator.writeFieldName("symbol");
        generator.writeRawValue(symbol.toJson());
      }
      generator.writeEndObject();
    }
  }

  String field;
  /**
   * NaN means the renderer has no minimum, so a first break without its own minimum has no lower
   * limit.
   */
  double minValue = Double.NaN;
  /**
   * Order matters: getSymbol tests the breaks in this order, and each break's lower bound comes
   * from the break before it.
   */
  List<ClassBreak> classBreaks = new ArrayList<ClassBreak>();
  Symbol defaultSymbol;
  String defaultLabel;

  public ClassBreaksRenderer() {
  }

  public ClassBreaksRenderer(JsonNode json) throws IOException {
    super(json);
    if (json == null) {
      return;
    }
    field = JsonUtils.getStringOrNull(json, "field");
    JsonNode min = json.get("minValue");
    if (min != null && min.isNumber()) {
      minValue = min.getDoubleValue();
    }
    defaultLabel = JsonUtils.getStringOrNull(json, "defaultLabel");
    JsonNode defaultSymbolNode = json.get("defaultSymbol");
    if (defaultSymbolNode != null && !defaultSymbolNode.isNull()) {
      defaultSymbol = SymbolHelper.parseSymbol(defaultSymbolNode);
    }
    JsonNode infos = json.get("classBreakInfos");
    if (infos != null && infos.isArray()) {
      Iterator<JsonNode> it = infos.getElements();
      while (it.hasNext()) {
        classBreaks.add(new ClassBreak(it.next()));
      }
    }
  }

  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }

  /**
   * The symbol of the class the feature's field value falls in; the default symbol when the value
   * is missing, not a number or in no class.
   */
  @Override
  public Symbol getSymbol(Feature feature) {
    // A null feature or an unset field gives a null value, which falls through to the default
    // symbol.
    Object value = feature == null || field == null ? null : feature.getAttributeValue(field);
    double number;
    if (value instanceof Number) {
      number = ((Number) value).doubleValue();
    } else if (value instanceof String) {
      try {
        number = Double.parseDouble((String) value);
      } catch (NumberFormatException e) {
        return defaultSymbol;
      }
    } else {
      return defaultSymbol;
    }

    double lower = minValue;
    for (ClassBreak classBreak : classBreaks) {
      double classMin = Double.isNaN(classBreak.classMinValue) ? lower : classBreak.classMinValue;
      // This compares identity with the list's first element; only that break includes a value
      // equal to its lower bound.
      boolean first = classBreak == classBreaks.get(0);
      // Example with minValue 0 and maxima 10 and 20: 0 and 10 fall in the first break, 0 only
      // because it is the first. 15 exceeds the first maximum, then lies above the second break's
      // bound of 10. -1 and 25 reach the end of the loop and get the default symbol.
      boolean aboveMin = Double.isNaN(classMin) || number > classMin || (first && number == classMin);
      if (aboveMin && number <= classBreak.classMaxValue) {
        return classBreak.symbol;
      }
      // The next break's lower bound is this maximum, even when this break had its own minimum.
      lower = classBreak.classMaxValue;
    }
    return defaultSymbol;
  }

  /**
   * One feature template per class, named by the class's label and drawn with the tool that fits
   * the geometry type; the templates carry no attributes.
   */
  public List<FeatureTemplate> toTemplates(Geometry.Type geometryType) {
    List<FeatureTemplate> templates = new ArrayList<FeatureTemplate>();
    FeatureTemplate.DRAWING_TOOL tool = JsonUtils.toDrawingTool(geometryType);
    for (ClassBreak classBreak : classBreaks) {
      // A break with no label or description gets an empty string rather than null.
      templates.add(new FeatureTemplate(classBreak.label == null ? "" : classBreak.label,
          classBreak.description == null ? "" : classBreak.description,
          new LinkedHashMap<String, Object>(), tool));
    }
    return templates;
  }

  @Override
  protected String getType() {
    return TYPE;
  }

  @Override
  @SneakyThrows
  protected void toJson(JsonGenerator generator) {
    // The base fields are written first, so type and rotation lead the object.
    super.toJson(generator);
    JsonUtils.writeNonEmptyStringField(generator, "field", field);
    if (!Double.isNaN(minValue)) {
      generator.writeNumberField("minValue", minValue);
    }
    if (defaultSymbol != null) {
      generator.writeFieldName("defaultSymbol");
      generator.writeRawValue(defaultSymbol.toJson());
    }
    JsonUtils.writeNonEmptyStringField(generator, "defaultLabel", defaultLabel);
    // The array is written even when there are no breaks.
    generator.writeArrayFieldStart("classBreakInfos");
    for (ClassBreak classBreak : classBreaks) {
      classBreak.toJson(generator);
    }
    generator.writeEndArray();
  }

}

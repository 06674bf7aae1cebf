/*
 * Holds a text marker's settings and converts them to and from the esriTS JSON form. The JSON
 * constructor reads the shared marker fields through the superclass, then its own fields, and
 * passes the current defaults (opaque black, size 12) as fallbacks. toJson writes "type", then the
 * base fields through writeBaseFields, then its own fields, with family and size nested under
 * "font". equals and hashCode add the text fields to the superclass comparison.
 */
package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A symbol that draws text at a point: the text, its color (0xAARRGGBB), font family and size,
 * its alignment to the point, and the angle and offset every marker has.
 * <p>
 * JSON: {"type":"esriTS","color":[..],"text":..,"angle":..,"xoffset":..,"yoffset":..,
 * "horizontalAlignment":..,"verticalAlignment":..,"font":{"family":..,"size":..}}
 */
public class TextSymbol extends MarkerSymbol {

  private static final long serialVersionUID = 1L;

  public static final String TYPE = "esriTS";

  private String text;
  /**
   * Packed as 0xAARRGGBB, so the default 0xFF000000 is alpha 0xFF with zero red, green and blue:
   * opaque black.
   */
  private int color = 0xFF000000;
  private float size = 12;
  private String fontFamily;
  private String horizontalAlignment;
  private String verticalAlignment;

  public TextSymbol(TextSymbol symbol) {
    super(symbol);
    this.text = symbol.text;
    this.color = symbol.color;
    this.size = symbol.size;
    this.fontFamily = symbol.fontFamily;
    this.horizontalAlignment = symbol.horizontalAlignment;
    this.verticalAlignment = symbol.verticalAlignment;
  }

  public TextSymbol(JsonNode jsonNode) {
    super(jsonNode);
    this.text = JsonUtils.getStringOrNull(jsonNode, "text");
    this.color = JsonUtils.getColor(jsonNode, "color", this.color);
    this.horizontalAlignment = JsonUtils.getStringOrNull(jsonNode, "horizontalAlignment");
    this.verticalAlignment = JsonUtils.getStringOrNull(jsonNode, "verticalAlignment");
    // Family and size come only from a "font" object. When it is absent or not an object,
    // fontFamily stays null and size keeps 12.
    JsonNode font = jsonNode.get("font");
    if (font != null && font.isObject()) {
      this.fontFamily = JsonUtils.getStringOrNull(font, "family");
      this.size = JsonUtils.getFloat(font, "size", this.size);
    }
  }

  public String getText() {
    return text;
  }

  public TextSymbol setText(String text) {
    this.text = text;
    return this;
  }

  @Override
  public Symbol copy() {
    return new TextSymbol(this);
  }

  @Override
  @SneakyThrows
  public String toJson() {
    StringWriter stringWriter = new StringWriter();
    JsonGenerator writer = JsonUtils.createGenerator(stringWriter);

    writer.writeStartObject();
    JsonUtils.writeNonEmptyStringField(writer, "type", TYPE);
    // Base marker fields come right after "type", so the output always opens with the symbol type.
    super.writeBaseFields(writer);
    JsonUtils.writeColor(writer, "color", color);
    // A null text leaves out the key. The alignments go through writeNonEmptyStringField, which
    // decides on its own whether to write them.
    if (text != null) {
      writer.writeStringField("text", text);
    }
    JsonUtils.writeNonEmptyStringField(writer, "horizontalAlignment", horizontalAlignment);
    JsonUtils.writeNonEmptyStringField(writer, "verticalAlignment", verticalAlignment);
    // The "font" object is always written, even with no family, so size always appears in the
    // output.
    writer.writeObjectFieldStart("font");
    JsonUtils.writeNonEmptyStringField(writer, "family", fontFamily);
    JsonUtils.writeFloatField(writer, "size", size);
    writer.writeEndObject();
    writer.writeEndObject();
    // Closing flushes the generator into the StringWriter, so toString below sees the whole
    // object.
    writer.close();

    return stringWriter.toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }
    // Reached only after super.equals accepted obj; the cast needs obj to be a TextSymbol.
    TextSymbol other = (TextSymbol) obj;
    // floatToIntBits compares bit patterns, so two NaN sizes count as equal while 0.0 and -0.0 do
    // not.
    return color == other.color && Float.floatToIntBits(size) == Float.floatToIntBits(other.size)
        && equal(text, other.text) && equal(fontFamily, other.fontFamily)
        && equal(horizontalAlignment, other.horizontalAlignment)
        && equal(verticalAlignment, other.verticalAlignment);
  }

  private static boolean equal(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public int hashCode() {
    // The alignments are left out of the hash. Equal symbols still hash alike, because equals
    // compares every field mixed in here.
    int result = super.hashCode();
    result = 31 * result + color;
    result = 31 * result + Float.floatToIntBits(size);
    result = 31 * result + (text == null ? 0 : text.hashCode());
    result = 31 * result + (fontFamily == null ? 0 : fontFamily.hashCode());
    return result;
  }

}

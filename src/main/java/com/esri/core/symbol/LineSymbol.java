package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * The base of the symbols that draw a line: a color (0xAARRGGBB) and a width in device
 * independent pixels; lineState is how the line is aligned, with the map or with the screen.
 */
public abstract class LineSymbol implements Symbol {

  private static final long serialVersionUID = 1L;

  int color = 0xFF000000;
  float width = 1;
  SymbolAlignment lineState;

  protected LineSymbol() {
  }

  /**
   * Reads "color" ([r,g,b,a]), "width" and "alignment"; missing members keep the defaults, black
   * and 1.
   */
  protected LineSymbol(JsonNode jsonNode) {
    this.color = JsonUtils.getColor(jsonNode, "color", this.color);
    this.width = JsonUtils.getFloat(jsonNode, "width", this.width);
    this.lineState = SymbolAlignment.fromString(JsonUtils.getStringOrNull(jsonNode, "alignment"));
  }

  public int getColor() {
    return color;
  }

  public LineSymbol setColor(int color) {
    this.color = color;
    return this;
  }

  /**
   * Sets the color's alpha, 0 (transparent) to 255 (opaque), keeping its red, green and blue.
   */
  public LineSymbol setAlpha(int alpha) {
    this.color = ((alpha & 0xFF) << 24) | (color & 0x00FFFFFF);
    return this;
  }

  public float getWidth() {
    return width;
  }

  public LineSymbol setWidth(float width) {
    this.width = width;
    return this;
  }

  /**
   * Writes the members above into an object the subclass has opened.
   */
  protected void writeBaseFields(JsonGenerator writer) {
    JsonUtils.writeColor(writer, "color", color);
    JsonUtils.writeFloatField(writer, "width", width);
    if (lineState != null) {
      JsonUtils.writeNonEmptyStringField(writer, "alignment", lineState.toString());
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    LineSymbol other = (LineSymbol) obj;
    return color == other.color && Float.floatToIntBits(width) == Float.floatToIntBits(other.width)
        && lineState == other.lineState;
  }

  @Override
  public int hashCode() {
    int result = 31 + color;
    result = 31 * result + Float.floatToIntBits(width);
    result = 31 * result + (lineState == null ? 0 : lineState.hashCode());
    return result;
  }

}

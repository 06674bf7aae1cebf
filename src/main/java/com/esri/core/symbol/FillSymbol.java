package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * The base of the symbols that fill an area: a fill color (0xAARRGGBB) and the line symbol its
 * outline is drawn with, or none.
 */
public abstract class FillSymbol implements Symbol {

  private static final long serialVersionUID = 1L;

  int color = 0xFF000000;
  LineSymbol outline;

  protected FillSymbol() {
  }

  /**
   * Reads "color" ([r,g,b,a]) and "outline" (a line symbol).
   */
  protected FillSymbol(JsonNode jsonNode) {
    this.color = JsonUtils.getColor(jsonNode, "color", this.color);
    JsonNode outlineNode = jsonNode.get("outline");
    if (outlineNode != null && !outlineNode.isNull()) {
      Symbol symbol = SymbolHelper.parseSymbol(outlineNode);
      // An outline without a type is read as a simple line.
      this.outline = symbol instanceof LineSymbol ? (LineSymbol) symbol : new SimpleLineSymbol(outlineNode);
    }
  }

  public int getColor() {
    return color;
  }

  public FillSymbol setColor(int color) {
    this.color = color;
    return this;
  }

  /**
   * Sets the color's alpha, 0 (transparent) to 255 (opaque), keeping its red, green and blue.
   */
  public FillSymbol setAlpha(int alpha) {
    this.color = ((alpha & 0xFF) << 24) | (color & 0x00FFFFFF);
    return this;
  }

  public LineSymbol getOutline() {
    return outline;
  }

  public FillSymbol setOutline(LineSymbol outline) {
    this.outline = outline;
    return this;
  }

  /**
   * Writes the color and outline into an object the subclass has opened.
   */
  @SneakyThrows
  protected void writeBaseFields(JsonGenerator writer) {
    JsonUtils.writeColor(writer, "color", color);
    if (outline != null) {
      writer.writeFieldName("outline");
      writer.writeRawValue(outline.toJson());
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
    FillSymbol other = (FillSymbol) obj;
    return color == other.color && (outline == null ? other.outline == null : outline.equals(other.outline));
  }

  @Override
  public int hashCode() {
    return 31 * (31 + color) + (outline == null ? 0 : outline.hashCode());
  }

}

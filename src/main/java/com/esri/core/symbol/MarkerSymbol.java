package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * The base of the symbols that draw a point: a size (width and height in device independent
 * pixels), a rotation angle in degrees and an offset from the point.
 */
public abstract class MarkerSymbol implements Symbol {

  private static final long serialVersionUID = 1L;

  float width;
  float height;
  float angle;
  float offsetX;
  float offsetY;

  protected MarkerSymbol() {
  }

  /**
   * Copies the size, angle and offset of the given symbol.
   */
  protected MarkerSymbol(MarkerSymbol symbol) {
    this.width = symbol.width;
    this.height = symbol.height;
    this.angle = symbol.angle;
    this.offsetX = symbol.offsetX;
    this.offsetY = symbol.offsetY;
  }

  /**
   * Reads "width", "height", "angle", "xoffset" and "yoffset"; a missing member leaves 0.
   */
  protected MarkerSymbol(JsonNode jsonNode) {
    this.width = JsonUtils.getFloat(jsonNode, "width", 0);
    this.height = JsonUtils.getFloat(jsonNode, "height", 0);
    this.angle = JsonUtils.getFloat(jsonNode, "angle", 0);
    this.offsetX = JsonUtils.getFloat(jsonNode, "xoffset", 0);
    this.offsetY = JsonUtils.getFloat(jsonNode, "yoffset", 0);
  }

  public float getWidth() {
    return width;
  }

  public void setWidth(float width) {
    this.width = width;
  }

  public float getHeight() {
    return height;
  }

  public void setHeight(float height) {
    this.height = height;
  }

  public void setOffsetY(float offsetY) {
    this.offsetY = offsetY;
  }

  /**
   * Writes the members above into an object the subclass has opened; a size of 0 is left out.
   */
  protected void writeBaseFields(JsonGenerator writer) {
    if (width > 0) {
      JsonUtils.writeFloatField(writer, "width", width);
    }
    if (height > 0) {
      JsonUtils.writeFloatField(writer, "height", height);
    }
    JsonUtils.writeFloatField(writer, "angle", angle);
    JsonUtils.writeFloatField(writer, "xoffset", offsetX);
    JsonUtils.writeFloatField(writer, "yoffset", offsetY);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    MarkerSymbol other = (MarkerSymbol) obj;
    return Float.floatToIntBits(width) == Float.floatToIntBits(other.width)
        && Float.floatToIntBits(height) == Float.floatToIntBits(other.height)
        && Float.floatToIntBits(angle) == Float.floatToIntBits(other.angle)
        && Float.floatToIntBits(offsetX) == Float.floatToIntBits(other.offsetX)
        && Float.floatToIntBits(offsetY) == Float.floatToIntBits(other.offsetY);
  }

  @Override
  public int hashCode() {
    int result = 1;
    result = 31 * result + Float.floatToIntBits(width);
    result = 31 * result + Float.floatToIntBits(height);
    result = 31 * result + Float.floatToIntBits(angle);
    result = 31 * result + Float.floatToIntBits(offsetX);
    result = 31 * result + Float.floatToIntBits(offsetY);
    return result;
  }

}

package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Represents a symbol for drawing {@link Point} geometries. The symbol displays
 * the point with a given size, color and style. The symbol can also display
 * the point geometry with an outline.
 * 
 */
public class SimpleMarkerSymbol extends MarkerSymbol
{
  /**
   * Represents the different styles for a {@link SimpleMarkerSymbol}.
   * <ul>
   * <li>CIRCLE: a circle centered at the point's location.</li>
   * <li>CROSS: a '+' symbol centered at the point's location.</li>
   * <li>DIAMOND: a diamond centered at the point's location.</li>
   * <li>SQUARE: a square's center at the point's location.</li>
   * <li>X: a 'x' marker centered at the point's location.</li>
   * <li>TRIANGLE: a dual-direction (up-down) triangle that is laterally centered
   * and medially centered on the point.</li>
   * </ul>
   */
  public static enum STYLE {
  	CIRCLE("esriSMSCircle"), CROSS("esriSMSCross"), DIAMOND("esriSMSDiamond"), SQUARE(
  			"esriSMSSquare"), X("esriSMSX"), TRIANGLE("esriSMSTriangle");

  	/**
  	 * Returns the symbol style given its string representation. This value must
  	 * be one of the following:
  	 * <code>"esriSMSCircle"</code> , <code>"esriSMSCross"</code>,
  	 * <code>"esriSMSDiamond"</code>, <code>"esriSMSTriangle"</code>,
  	 * <code>"esriSMSSquare"</code>, or <code>"esriSMSX"</code>.
  	 * 
  	 * @param style
  	 *            the name of the style.
  	 * @return the marker symbol style, or null if none matches.
  	 */
  	public static STYLE fromString(String style) {
  		// An exact, case-sensitive match, and null or any other string gives null. This does not
  		// scan values(), so a new constant also needs a branch here.
  		return "esriSMSCircle".equals(style) ? STYLE.CIRCLE
  				: ("esriSMSCross".equals(style) ? STYLE.CROSS
  						: ("esriSMSDiamond".equals(style) ? STYLE.DIAMOND
  								: ("esriSMSSquare".equals(style) ? STYLE.SQUARE
  										: ("esriSMSX".equals(style) ? STYLE.X
  												: "esriSMSTriangle".equals(style) ? STYLE.TRIANGLE
  														: null))));
  	}

  	/**
  	 * The JSON value, returned by both getValue and toString. SimpleMarkerSymbol.toJson writes it
  	 * as "style".
  	 */
  	String value;

  	private STYLE(String value) {
  		this.value = value;
  	}

  	public final String getValue() {
  		return this.value;
  	}

  	@Override
  	public final String toString() {
  		return this.value;
  	}
  }

  private static final long serialVersionUID = 1L;

  public static final String TYPE = "esriSMS";

  private int color;
  private SimpleLineSymbol outline;
  private float size;
  private STYLE style;

  /**
   * Creates a symbol with the given color, size, and style.
   * 
   * @param color
   *          the color.
   * @param size
   *          the marker size in device independent pixels (DIP).
   * @param style
   *          the marker style.
   */
  public SimpleMarkerSymbol(int color, int size, STYLE style)
  {
    // A default that the following setColor call replaces with the argument.
    this.color = -65536;
    this.setColor(color);
    // setSize also sets the base width and height to the same value.
    this.setSize(size);
    this.setStyle(style);
  }

  /**
   * Copy constructor. Creates a simple marker symbol identical to the given
   * one.
   * 
   * @param symbol
   *          the simple marker symbol to copy.
   */
  public SimpleMarkerSymbol(SimpleMarkerSymbol symbol)
  {
    super(symbol);
    // The default is replaced at once by the source symbol's color.
    this.color = -65536;
    this.setColor(symbol.getColor());
    this.setSize(symbol.getSize());
    this.setStyle(symbol.getStyle());
    // The outline is copied, not shared, so changing one symbol's outline leaves the other
    // unchanged.
    this.outline = symbol.outline != null ? (SimpleLineSymbol) symbol.getOutline()
        .copy() : null;
  }

  /**
   * Creates a new simple marker symbol from its JSON representation.
   * <p>
   * Example: <code>
   * {
   *   "type": "esriSMS",
   *   "style": "esriSMSCircle",
   *   "color": [76,115,0,255],
   *   "size": 18
   * }
   * </code>
   * 
   * @param jsonNode
   *          the JSON representation for a simple marker symbol.
   */
  public SimpleMarkerSymbol(JsonNode jsonNode)
  {
    super(jsonNode);
    this.color = -65536;
    // The default is kept when "color" is absent.
    this.color = JsonUtils.getColor(jsonNode, "color", this.color);
    // size is still 0 at this point, so a missing "size" gives 0. The value is stored directly,
    // not through setSize, so width and height keep the values the base constructor read.
    this.size = JsonUtils.getInt(jsonNode, "size", (int) this.size);

    String style = JsonUtils.getStringOrNull(jsonNode, "style");

    JsonNode node = jsonNode.get("outline");

    if (node != null)
      this.outline = new SimpleLineSymbol(node);

    // A missing style leaves style null, and an unknown one also yields null.
    if (style != null)
      this.style = STYLE.fromString(style);
  }

  @Override
  public Symbol copy()
  {
    return new SimpleMarkerSymbol(this);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    else if (!super.equals(obj))
      return false;
    else if (this.getClass() != obj.getClass())
      return false;
    else
    {
      SimpleMarkerSymbol other = (SimpleMarkerSymbol) obj;
      if (this.color != other.color)
        return false;
      else if (this.outline == null)
      {
        if (other.outline != null)
          return false;
      } else if (!this.outline.equals(other.outline))
        return false;

      // Color, outline, size bits and style must all match, which are the same fields hashCode
      // uses.
      return Float.floatToIntBits(this.size) != Float
          .floatToIntBits(other.size) ? false : this.style == other.style;
    }
  }

  /**
   * Returns the color of the symbol.
   * 
   * @return the symbol's color.
   */
  public int getColor()
  {
    return this.color;
  }

  /**
   * Returns the outline for this marker symbol.
   * 
   * @return SimpleLineSymbol
   */
  public SimpleLineSymbol getOutline()
  {
    return this.outline;
  }

  /**
   * Returns the size of the symbol.
   * 
   * @return float
   */
  public float getSize()
  {
    return this.size;
  }

  /**
   * Returns the style for this symbol.
   * 
   * @return STYLE
   */
  public STYLE getStyle()
  {
    return this.style;
  }

  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    result = 31 * result + this.color;
    result = 31 * result + (this.outline == null ? 0 : this.outline.hashCode());
    result = 31 * result + Float.floatToIntBits(this.size);
    result = 31 * result + (this.style == null ? 0 : this.style.hashCode());
    return result;
  }

  /**
   * Sets the color of the symbol.
   * 
   * @param color
   *          the symbol's color.
   */
  public SimpleMarkerSymbol setColor(int color)
  {
    this.color = color;
    return this;
  }

  /**
   * Sets the outline of the marker symbol.
   * 
   * @param outline
   *          the outline for the symbol.
   */
  public SimpleMarkerSymbol setOutline(SimpleLineSymbol outline)
  {
    this.outline = outline;
    return this;
  }

  /**
   * Sets the size of the symbol.
   * 
   * @param size
   *          the marker size in device independent pixels (DIP).
   */
  public SimpleMarkerSymbol setSize(float size)
  {
    // Width and height track the size, e.g. setSize(18) makes both 18.
    this.size = size;
    this.setWidth(size);
    this.setHeight(size);
    return this;
  }

  /**
   * Sets the style of the symbol.
   * 
   * @param style
   *          the style.
   */
  public SimpleMarkerSymbol setStyle(STYLE style)
  {
    this.style = style;
    return this;
  }

  @SneakyThrows
  @Override
  public String toJson()
  {
    StringWriter stringWriter = new StringWriter();
    JsonGenerator writer = JsonUtils.createGenerator(stringWriter);

    writer.writeStartObject();
    JsonUtils.writeNonEmptyStringField(writer, "type", TYPE);

    super.writeBaseFields(writer);
    JsonUtils.writeColor(writer, "color", this.color);
    // The size is written truncated to an int, e.g. 12.7 is written as 12.
    JsonUtils.writeIntField(writer, "size", (int) this.size);
    // A null style writes no "style" field.
    if (this.style != null)
      JsonUtils.writeNonEmptyStringField(writer, "style", this.style.getValue());

    if (this.outline != null)
    {
      writer.writeFieldName("outline");
      // writeRaw bypasses the generator's value handling, so the ':' after the field name must be
      // written by hand before the nested JSON.
      writer.writeRaw(':');
      writer.writeRaw(this.outline.toJson());
    }

    writer.writeEndObject();
    writer.close();

    return stringWriter.toString();
  }
}

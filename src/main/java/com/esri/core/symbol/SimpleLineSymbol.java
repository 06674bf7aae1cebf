package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Represents a symbol for drawing {@link com.esri.core.geometry.Polyline }
 * geometries. The symbol displays a line with a given color, thickness and
 * style.
 */
public class SimpleLineSymbol extends LineSymbol {
	/**
	 * Represents the different styles for a {@link SimpleLineSymbol}.
	 * <ul>
	 * <li>NULL: an invisible line.</li>
	 * <li>SOLID: a solid line.</li>
	 * <li>DASH: a dashed line: </li>
	 * <li>DOT: a dotted line.</li>
	 * <li>DASHDOT: a line with dash-dot pattern.</li>
	 * <li>DASHDOTDOT: a line with dash-dot-dot pattern.</li>
	 * </ul>
	 */
	public static enum STYLE {
		DASH("esriSLSDash"), DASHDOT("esriSLSDashDot"), DASHDOTDOT(
				"esriSLSDashDotDot"), DOT("esriSLSDot"), NULL("esriSLSNull"), SOLID(
				"esriSLSSolid");

		/**
		 * Returns the style given its string representation.
		 * 
		 * @param style
		 *            the style string representation
		 * @return the matching style, or null if none matches
		 */
		public static STYLE fromString(String style) {
			// Null and unmatched strings return null. The match is exact and case-sensitive.
			if (style == null)
				return null;
			else if ("esriSLSDash".equals(style))
				return STYLE.DASH;
			else if ("esriSLSDashDot".equals(style))
				return STYLE.DASHDOT;
			else if ("esriSLSDashDotDot".equals(style))
				return STYLE.DASHDOTDOT;
			else if ("esriSLSDot".equals(style))
				return STYLE.DOT;
			else if ("esriSLSNull".equals(style))
				return STYLE.NULL;
			else
				return "esriSLSSolid".equals(style) ? SOLID : null;
		}

		/**
		 * The JSON value. This enum has no getValue, so callers read the value through toString.
		 */
		private String value;

		private STYLE(String value) {
			this.value = value;
		}

		@Override
		public final String toString() {
			return this.value;
		}
	}

	private static final long serialVersionUID = 1L;

	/** The Constant TYPE. */
	public static final String TYPE = "esriSLS";

	private STYLE style;

	/**
	 * Creates a line symbol without a style using the given color and
	 * thickness. The color is given as 0xAARRGGBB.
	 * 
	 * @param color
	 *            the color.
	 * @param width
	 *            the line thickness in device independent pixels (DIP).
	 */
	public SimpleLineSymbol(int color, float width) {
		// A null style is allowed here. toJson then omits the "style" field.
		this.style = null;
		this.setColor(color);
		this.setWidth(width);
	}

	/**
	 * Creates a line symbol using the given color and thickness.
	 * 
	 * @param color
	 *            the color.
	 * @param width
	 *            the line thickness in device independent pixels (DIP).
	 * @param style
	 *            the line style.
	 */
	public SimpleLineSymbol(int color, float width, STYLE style) {
		this(color, width);
		this.setStyle(style);
	}

	/**
	 * Copy constructor. Creates a line symbol identical to the given one.
	 * 
	 * @param symbol
	 *            the symbol to copy.
	 */
	public SimpleLineSymbol(SimpleLineSymbol symbol) {
		// Color and width come through the two-argument constructor. lineState and style are then
		// copied directly.
		this(symbol.getColor(), symbol.getWidth());
		this.lineState = symbol.lineState;
		this.style = symbol.style;
	}

	/**
	 * Creates a new simple line symbol from its JSON representation. The
	 * style is read from the "style" property.
	 * <p>
	 * Example: <code>
	 * {
	 *   "type": "esriSLS",
	 *   "style": "esriSLSSolid",
	 *   "color": [0,0,255,192],
	 *   "width": 0
	 * }
	 * </code>
	 * 
	 * @param jsonNode
	 *            the JSON representation for a simple line symbol.
	 */
	public SimpleLineSymbol(JsonNode jsonNode) {
		super(jsonNode);
		// A missing or unknown "style" leaves style null.
		this.style = null;
		this.setStyle(STYLE.fromString(JsonUtils
				.getStringOrNull(jsonNode, "style")));
	}

	@Override
	public Symbol copy() {
		return new SimpleLineSymbol(this);
	}

	@Override
	public boolean equals(Object obj) {
		// Styles compare by identity. hashCode uses the same fields.
		if (this == obj)
			return true;
		else if (!super.equals(obj))
			return false;
		else if (this.getClass() != obj.getClass())
			return false;
		else
			return this.style == ((SimpleLineSymbol) obj).style;
	}

	/**
	 * Returns the line style of this symbol.
	 * 
	 * @return STYLE
	 */
	public STYLE getStyle() {
		return this.style;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (this.style == null ? 0 : this.style.hashCode());
		return result;
	}

	/**
	 * Sets the style of the line symbol.
	 * 
	 * @param style
	 *            the line style.
	 */
	public SimpleLineSymbol setStyle(STYLE style) {
		this.style = style;
		return this;
	}

	@SneakyThrows
	@Override
	public String toJson() {
		StringWriter stringWriter = new StringWriter();
		JsonGenerator writer = JsonUtils.createGenerator(stringWriter);

		writer.writeStartObject();
		JsonUtils.writeNonEmptyStringField(writer, "type", TYPE);

		// The style is written via toString, which yields its JSON value. A null style writes no
		// field.
		if (this.style != null)
			JsonUtils.writeNonEmptyStringField(writer, "style",
					this.style.toString());

		super.writeBaseFields(writer);

		writer.writeEndObject();
		writer.close();

		return stringWriter.toString();
	}
}

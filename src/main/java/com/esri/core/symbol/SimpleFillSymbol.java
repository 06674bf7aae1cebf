package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Represents a symbol for drawing {@link com.esri.core.geometry.Polygon }
 * geometries. The symbol has a fill style and outline.
 * 
 */
public class SimpleFillSymbol extends FillSymbol {
	/**
	 * Represents the different styles for a {@link SimpleFillSymbol}.
	 * <ul>
	 * <li>NULL: a transparent fill.</li>
	 * <li>SOLID: a solid fill.</li>
	 * <li>HORIZONTAL: horizontal line hatch.</li>
	 * <li>VERTICAL: vertical line hatch.</li>
	 * <li>FORWARD_DIAGONAL: forward diagonal line hatch.</li>
	 * <li>BACKWARD_DIAGONAL: backward diagonal line hatch.</li>
	 * <li>CROSS: cross hatch.</li>
	 * <li>DIAGONAL_CROSS: diagonal cross hatch.</li>
	 * </ul>
	 */
	public static enum STYLE {
		/** Transparent fill. */
		NULL("esriSFSNull"),

		/** Solid fill. */
		SOLID("esriSFSSolid"),

		/** Horizontal line hatch. */
		HORIZONTAL("esriSFSHorizontal"),

		/** Vertical line hatch. */
		VERTICAL("esriSFSVertical"),

		/** Forward diagonal line hatch. */
		FORWARD_DIAGONAL("esriSFSForwardDiagonal"),

		/** Backward diagonal line hatch. */
		BACKWARD_DIAGONAL("esriSFSBackwardDiagonal"),

		/** Cross hatch. */
		CROSS("esriSFSCross"),

		/** Diagonal cross hatch. */
		DIAGONAL_CROSS("esriSFSDiagonalCross");

		/**
		 * Returns the style given its string representation.
		 * 
		 * @param style
		 *            Style string representation.
		 * @return the matching style, or null if none matches.
		 */
		public static STYLE fromString(String style) {
			// A linear, case-sensitive match on the JSON value. A null input never matches and yields
			// null.
			STYLE[] styles = values();
			int count = styles.length;

			for (int index = 0; index < count; ++index) {
				STYLE s = styles[index];
				if (s.getValue().equals(style)) {
					return s;
				}
			}

			return null;
		}

		/**
		 * The JSON value, which toString also returns. So toString differs from name(): SOLID prints
		 * as "esriSFSSolid".
		 */
		private String value;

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


	private static final String TYPE_KEY = "type";
	private static final String STYLE_KEY = "style";

	private static final long serialVersionUID = 1L;

	/** The Constant TYPE. */
	public static final String TYPE = "esriSFS";

	private STYLE style;

	/**
	 * Creates a solid fill symbol using the given color, given as
	 * 0xAARRGGBB.
	 * 
	 * @param color
	 *            the color.
	 */
	public SimpleFillSymbol(int color) {
		this(color, STYLE.SOLID);
	}

	/**
	 * Creates a fill symbol using the given color and style. The color is
	 * given as 0xAARRGGBB.
	 * 
	 * @param color
	 *            the color.
	 * @param style
	 *            the fill style.
	 */
	public SimpleFillSymbol(int color, STYLE style) {
		// SOLID is only a placeholder. setStyle then stores the argument, even null.
		this.style = STYLE.SOLID;
		this.setColor(color);
		this.setStyle(style);
	}

	/**
	 * Copy constructor. Creates a new fill symbol identical to the given one.
	 * 
	 * @param symbol
	 *            the fill symbol to copy.
	 */
	public SimpleFillSymbol(SimpleFillSymbol symbol) {
		this(symbol.getColor(), symbol.getStyle());
		// The outline is copied, not shared, so changing one symbol's outline leaves the other
		// unchanged.
		this.outline = symbol.outline != null ? (LineSymbol) symbol.getOutline().copy()
				: null;
	}

	/*
	 * Creates a new simple fill symbol from its JSON representation. The
	 * style is read from the "style" property.
	 * 
	 * @param jsonNode
	 *            the JSON representation for a simple fill symbol.
	 */
	public SimpleFillSymbol(JsonNode jsonNode) {
		super(jsonNode);
		// A missing or unknown "style" makes fromString return null, which replaces the SOLID
		// default.
		this.style = STYLE.SOLID;

		this.setStyle(STYLE.fromString(JsonUtils
				.getStringOrNull(jsonNode, "style")));
	}

	@Override
	public Symbol copy() {
		SimpleFillSymbol sfs = new SimpleFillSymbol(this.color, this.style);
		// The outline is copied here in the same way as in the copy constructor.
		sfs.outline = this.outline != null ? (LineSymbol) this.outline.copy() : null;
		return sfs;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!super.equals(obj)) {
			return false;
		} else if (this.getClass() != obj.getClass()) {
			return false;
		} else {
			SimpleFillSymbol other = (SimpleFillSymbol) obj;
			// Enum styles compare by identity. hashCode uses the same style field.
			return this.style == other.style;
		}
	}

	/**
	 * Returns the style for this fill symbol.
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

	public SimpleFillSymbol setStyle(STYLE style) {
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
		// The style, if set, is written as its JSON value, before the base fields.
		if (this.style != null) {
			JsonUtils.writeNonEmptyStringField(writer, "style", this.style.getValue());
		}
		super.writeBaseFields(writer);

		writer.writeEndObject();
		writer.close();

		return stringWriter.toString();
	}
}

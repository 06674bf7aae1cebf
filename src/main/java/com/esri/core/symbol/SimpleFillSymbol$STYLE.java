package com.esri.core.symbol;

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
public enum SimpleFillSymbol$STYLE {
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
	public static SimpleFillSymbol$STYLE fromString(String style) {
		// A linear, case-sensitive match on the JSON value. A null input never matches and yields
		// null.
		SimpleFillSymbol$STYLE[] styles = values();
		int count = styles.length;

		for (int index = 0; index < count; ++index) {
			SimpleFillSymbol$STYLE s = styles[index];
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

	private SimpleFillSymbol$STYLE(String value) {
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

package com.esri.core.symbol;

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
public enum SimpleMarkerSymbol$STYLE {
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
	public static SimpleMarkerSymbol$STYLE fromString(String style) {
		// An exact, case-sensitive match, and null or any other string gives null. This does not
		// scan values(), so a new constant also needs a branch here.
		return "esriSMSCircle".equals(style) ? SimpleMarkerSymbol$STYLE.CIRCLE
				: ("esriSMSCross".equals(style) ? SimpleMarkerSymbol$STYLE.CROSS
						: ("esriSMSDiamond".equals(style) ? SimpleMarkerSymbol$STYLE.DIAMOND
								: ("esriSMSSquare".equals(style) ? SimpleMarkerSymbol$STYLE.SQUARE
										: ("esriSMSX".equals(style) ? SimpleMarkerSymbol$STYLE.X
												: "esriSMSTriangle".equals(style) ? SimpleMarkerSymbol$STYLE.TRIANGLE
														: null))));
	}

	/**
	 * The JSON value, returned by both getValue and toString. SimpleMarkerSymbol.toJson writes it
	 * as "style".
	 */
	String value;

	private SimpleMarkerSymbol$STYLE(String value) {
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

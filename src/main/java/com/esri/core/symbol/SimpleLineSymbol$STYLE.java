package com.esri.core.symbol;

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
public enum SimpleLineSymbol$STYLE {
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
	public static SimpleLineSymbol$STYLE fromString(String style) {
		// Null and unmatched strings return null. The match is exact and case-sensitive.
		if (style == null)
			return null;
		else if ("esriSLSDash".equals(style))
			return SimpleLineSymbol$STYLE.DASH;
		else if ("esriSLSDashDot".equals(style))
			return SimpleLineSymbol$STYLE.DASHDOT;
		else if ("esriSLSDashDotDot".equals(style))
			return SimpleLineSymbol$STYLE.DASHDOTDOT;
		else if ("esriSLSDot".equals(style))
			return SimpleLineSymbol$STYLE.DOT;
		else if ("esriSLSNull".equals(style))
			return SimpleLineSymbol$STYLE.NULL;
		else
			return "esriSLSSolid".equals(style) ? SOLID : null;
	}

	/**
	 * The JSON value. This enum has no getValue, so callers read the value through toString.
	 */
	private String value;

	private SimpleLineSymbol$STYLE(String value) {
		this.value = value;
	}

	@Override
	public final String toString() {
		return this.value;
	}
}

package com.esri.core.internal.tasks.ogc.tile;

import com.esri.core.internal.tasks.ActionInput;

import java.util.HashMap;
import java.util.Map;

/**
 * One WMTS GetTile request: either the key-value pairs of a KVP request, or a RESTful URL
 * template and the values of its placeholders.
 */
public class TileRequestParameters extends ActionInput {
	private static final long serialVersionUID = 1L;

	private final String layer;
	private final String style;
	private final String format;
	private final String tileMatrixSet;
	private final String tileMatrix;
	private final int row;
	private final int col;
	private final String template;
	private boolean useTemplate;

	/**
	 * A KVP request.
	 */
	public TileRequestParameters(String layer, String style, String format,
			String tileMatrixSet, String tileMatrix, int row, int col) {
		this.layer = layer;
		this.style = style;
		this.format = format;
		this.tileMatrixSet = tileMatrixSet;
		this.tileMatrix = tileMatrix;
		this.row = row;
		this.col = col;
		this.template = null;
	}

	/**
	 * A RESTful request from a URL template.
	 */
	public TileRequestParameters(String template, String style, String tileMatrixSet,
			String tileMatrix, int row, int col) {
		this.layer = null;
		this.style = style;
		this.format = null;
		this.tileMatrixSet = tileMatrixSet;
		this.tileMatrix = tileMatrix;
		this.row = row;
		this.col = col;
		this.template = template;
	}

	/**
	 * With true the template is a complete URL; otherwise a relative template is resolved
	 * against the service URL.
	 */
	public void setUseTemplate(boolean useTemplate) {
		this.useTemplate = useTemplate;
	}

	public boolean isUseTemplate() {
		return useTemplate;
	}

	public boolean isRest() {
		return template != null;
	}

	/**
	 * The template with its placeholders ({TileMatrixSet}, {TileMatrix}, {TileRow}, {TileCol},
	 * {Style}, case ignored) filled.
	 */
	public String fillTemplate() {
		String url = template;
		url = replace(url, "{TileMatrixSet}", tileMatrixSet);
		url = replace(url, "{TileMatrix}", tileMatrix);
		url = replace(url, "{TileRow}", Integer.toString(row));
		url = replace(url, "{TileCol}", Integer.toString(col));
		url = replace(url, "{Style}", style);
		return url;
	}

	private static String replace(String text, String placeholder, String value) {
		if (value == null)
			return text;
		StringBuilder result = new StringBuilder();
		String lower = text.toLowerCase();
		String key = placeholder.toLowerCase();
		int from = 0;
		int at;
		while ((at = lower.indexOf(key, from)) >= 0) {
			result.append(text, from, at).append(value);
			from = at + key.length();
		}
		return result.append(text.substring(from)).toString();
	}

	/**
	 * The KVP parameters; a RESTful request sends none.
	 */
	@Override
	public Map generateRequestParams() {
		Map<String, String> params = new HashMap<String, String>();
		if (isRest())
			return params;
		params.put("SERVICE", "WMTS");
		params.put("REQUEST", "GetTile");
		params.put("VERSION", "1.0.0");
		params.put("LAYER", layer);
		params.put("STYLE", style == null ? "" : style);
		params.put("FORMAT", format);
		params.put("TILEMATRIXSET", tileMatrixSet);
		params.put("TILEMATRIX", tileMatrix);
		params.put("TILEROW", Integer.toString(row));
		params.put("TILECOL", Integer.toString(col));
		return params;
	}

	@Override
	public boolean validate() {
		return tileMatrixSet != null && tileMatrix != null && row >= 0 && col >= 0
				&& (isRest() || (layer != null && format != null));
	}
}

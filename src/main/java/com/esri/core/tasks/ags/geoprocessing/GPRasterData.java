/*
 * Adds a raster format to the file parameter it extends: the format is written after the inherited
 * fields and read back after them. GPParameter.createFromShape picks this kind for a bare value
 * that holds "format" together with "url" or "itemID".
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A raster parameter (GPRasterData): the raster's URL and its format, {"url": ..., "format": "tif"}.
 */
public class GPRasterData extends GPDataFile {

	private static final long serialVersionUID = 1L;

	private String _format;

	public GPRasterData(String paramName) {
		super(paramName);
	}

	public GPRasterData(String paramName, String url, String format) {
		super(paramName, url);
		_format = format;
	}

	@Override
	public String getDataType() {
		return "GPRasterData";
	}

	@Override
	void writeFields(JsonGenerator jg) throws IOException {
		super.writeFields(jg);
		// A null format leaves the field out instead of writing a JSON null.
		if (_format != null) {
			jg.writeStringField("format", _format);
		}
	}

	@Override
	void readValue(JsonNode value) {
		super.readValue(value);
		if (value.isObject()) {
			_format = JsonUtils.getStringOrNull(value, "format");
		}
	}
}

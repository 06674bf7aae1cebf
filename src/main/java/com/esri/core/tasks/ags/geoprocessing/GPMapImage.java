/*
 * Holds an image result's link, pixel size, scale and extent, and writes them back wrapped in
 * "mapImage". The extent is never parsed; it is kept as the JSON text the service sent and written
 * back verbatim.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * An image result (GPMapImage): {"mapImage": {"href": ..., "width": ..., "height": ...,
 * "extent": {...}, "scale": ...}}.
 */
public class GPMapImage extends GPParameter {

	private static final long serialVersionUID = 1L;

	private String _href;
	private int _width;
	private int _height;
	private double _scale;
	/**
	 * The image's extent as the service wrote it (JSON text), or null.
	 */
	private String _extentJson;

	public GPMapImage(String paramName) {
		super(paramName);
	}

	@Override
	public String getDataType() {
		return "GPMapImage";
	}

	@Override
	public String generateValueParams() throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator jg = JsonUtils.createGenerator(writer);
		jg.writeStartObject();
		jg.writeFieldName("mapImage");
		jg.writeStartObject();
		if (_href != null) {
			jg.writeStringField("href", _href);
		}
		// Width, height and scale are always written, as zero when the reply lacked them.
		jg.writeNumberField("width", _width);
		jg.writeNumberField("height", _height);
		if (_extentJson != null) {
			jg.writeFieldName("extent");
			// writeRawValue inserts the stored extent text unchanged, so it round-trips exactly as
			// read.
			jg.writeRawValue(_extentJson);
		}
		jg.writeNumberField("scale", _scale);
		jg.writeEndObject();
		jg.writeEndObject();
		jg.close();
		return writer.toString();
	}

	@Override
	void readValue(JsonNode value) {
		// Accepts both the wrapped {"mapImage": {...}} form and the bare inner object.
		JsonNode image = value.has("mapImage") ? value.get("mapImage") : value;
		_href = JsonUtils.getStringOrNull(image, "href");
		_width = JsonUtils.getInt(image, "width", 0);
		_height = JsonUtils.getInt(image, "height", 0);
		JsonNode scale = image.get("scale");
		// A missing scale gives 0. Otherwise getValueAsDouble converts numbers and numeric text.
		_scale = scale == null ? 0 : scale.getValueAsDouble();
		JsonNode extent = image.get("extent");
		// An explicit JSON null counts as absent, so generateValueParams leaves out "extent".
		_extentJson = extent == null || extent.isNull() ? null : extent.toString();
	}
}

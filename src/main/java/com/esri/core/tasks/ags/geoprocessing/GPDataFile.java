/*
 * Carries a file parameter as a URL, an uploaded item id, or both. It writes whichever are set as
 * one JSON object, and it reads either a bare URL string or such an object.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A file parameter (GPDataFile), given by its URL ({"url": ...}) or by the id of an uploaded item
 * ({"itemID": ...}).
 */
public class GPDataFile extends GPParameter {

	private static final long serialVersionUID = 1L;

	private String _url;
	private String _itemId;

	public GPDataFile(String paramName) {
		super(paramName);
	}

	public GPDataFile(String paramName, String url) {
		super(paramName);
		_url = url;
	}

	@Override
	public String getDataType() {
		return "GPDataFile";
	}

	@Override
	public String generateValueParams() throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator jg = JsonUtils.createGenerator(writer);
		jg.writeStartObject();
		writeFields(jg);
		jg.writeEndObject();
		jg.close();
		return writer.toString();
	}

	/**
	 * Only non-null fields are written, so with neither set the value is {}. With both set, both
	 * keys appear.
	 */
	void writeFields(JsonGenerator jg) throws IOException {
		if (_url != null) {
			jg.writeStringField("url", _url);
		}
		if (_itemId != null) {
			jg.writeStringField("itemID", _itemId);
		}
	}

	@Override
	void readValue(JsonNode value) {
		// A bare string is taken as the URL and returns early, leaving any earlier _itemId
		// untouched.
		if (value.isTextual()) {
			_url = value.getTextValue();
			return;
		}
		_url = JsonUtils.getStringOrNull(value, "url");
		JsonNode item = value.get("itemID");
		// getValueAsText turns a numeric id into text as well, so {"itemID": 7} gives "7". A
		// missing key gives null.
		_itemId = item == null ? null : item.getValueAsText();
	}
}

package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A message of a geoprocessing job or execution: its type ("esriJobMessageTypeInformative",
 * "esriJobMessageTypeWarning", "esriJobMessageTypeError"...) and its text.
 */
public class GPMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _type;
	private String _description;

	public GPMessage(String type, String description) {
		_type = type;
		_description = description;
	}

	/**
	 * Reads {"type": ..., "description": ...}; the parser sits on (or just before) the object.
	 */
	public static GPMessage fromJson(JsonParser parser) throws IOException {
		if (!JsonUtils.isStartObject(parser))
			return null;
		String type = null;
		String description = null;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("type".equals(name)) {
				type = parser.getText();
			} else if ("description".equals(name)) {
				description = parser.getText();
			} else {
				parser.skipChildren();
			}
		}
		return new GPMessage(type, description);
	}

	/**
	 * Reads an array of messages; the parser sits on its START_ARRAY.
	 */
	static GPMessage[] listFromJson(JsonParser parser) throws IOException {
		ArrayList<GPMessage> messages = new ArrayList<GPMessage>();
		if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
					messages.add(fromJson(parser));
				} else {
					parser.skipChildren();
				}
			}
		} else {
			parser.skipChildren();
		}
		return messages.toArray(new GPMessage[0]);
	}

	public String getType() {
		return _type;
	}

	public String getDescription() {
		return _description;
	}

	@Override
	public String toString() {
		return _type + ": " + _description;
	}
}

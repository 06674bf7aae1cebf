package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The answer of an "uploads/upload" request: {"success": .., "item": {"itemID": ..,
 * "committed": ..}}.
 */
public class UploadResult {

	boolean success;
	boolean completed;
	String uploadId;

	/**
	 * Reads an upload response, or returns null when the parser is not at an object.
	 */
	public static UploadResult fromJson(JsonParser parser) throws IOException {
		if (!JsonUtils.isStartObject(parser))
			return null;
		UploadResult result = new UploadResult();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("success".equals(name)) {
				result.success = parser.getBooleanValue();
			} else if ("item".equals(name) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String field = parser.getCurrentName();
					parser.nextToken();
					if ("itemID".equals(field))
						result.uploadId = parser.getText();
					else if ("committed".equals(field))
						result.completed = parser.getBooleanValue();
					else
						parser.skipChildren();
				}
			} else {
				parser.skipChildren();
			}
		}
		return result;
	}

	public boolean isSuccess() {
		return success;
	}

	/**
	 * True when the server committed the upload, so it can be referred to by its id.
	 */
	public boolean isCompleted() {
		return completed;
	}

	public String getUploadId() {
		return uploadId;
	}
}

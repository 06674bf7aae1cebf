package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The answer of a synchronous execution: {"results": [parameters], "messages": [...]}.
 */
public class GPResultResource {

	private GPMessage[] _messages = new GPMessage[0];

	/**
	 * The parser sits on (or just before) the response object.
	 */
	public static GPResultResource fromJson(JsonParser parser) throws IOException {
		if (!JsonUtils.isStartObject(parser))
			throw new EsriServiceException("Unable to parse the geoprocessing execution result.");
		GPResultResource result = new GPResultResource();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("messages".equals(name)) {
				result._messages = GPMessage.listFromJson(parser);
			} else {
				parser.skipChildren();
			}
		}
		return result;
	}

	public GPMessage[] getMessages() {
		return _messages;
	}
}

package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The answer of a synchronous execution: {"results": [parameters], "messages": [...]}.
 */
public class GPResultResource {

	private GPParameter[] _outputParameters = new GPParameter[0];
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
			if ("results".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				ArrayList<GPParameter> params = new ArrayList<GPParameter>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
						GPParameter param = GPParameter.createFromJson(parser);
						if (param != null) {
							params.add(param);
						}
					} else {
						parser.skipChildren();
					}
				}
				result._outputParameters = params.toArray(new GPParameter[0]);
			} else if ("messages".equals(name)) {
				result._messages = GPMessage.listFromJson(parser);
			} else {
				parser.skipChildren();
			}
		}
		return result;
	}

	public GPParameter[] getOutputParameters() {
		return _outputParameters;
	}

	public GPMessage[] getMessages() {
		return _messages;
	}
}

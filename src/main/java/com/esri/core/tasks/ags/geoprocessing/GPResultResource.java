/*
 * Parses a synchronous execution response into its messages and output parameters and skips every
 * other field. Both arrays start empty, so a response lacking "messages" or "results" gives empty
 * arrays rather than null.
 */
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

	private GPMessage[] _messages = new GPMessage[0];
	private GPParameter[] _outputParameters = new GPParameter[0];

	/**
	 * The parser sits on (or just before) the response object.
	 */
	public static GPResultResource fromJson(JsonParser parser) throws IOException {
		// A response that is not an object is reported as a service error, not as an empty result.
		if (!JsonUtils.isStartObject(parser))
			throw new EsriServiceException("Unable to parse the geoprocessing execution result.");
		GPResultResource result = new GPResultResource();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// Steps from the field name onto its value, so each branch below starts on the value's
			// first token.
			parser.nextToken();
			if ("messages".equals(name)) {
				result._messages = GPMessage.listFromJson(parser);
			} else if ("results".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				ArrayList<GPParameter> parameters = new ArrayList<GPParameter>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					// createFromJson reads one whole element; elements it cannot turn into a
					// parameter are left out, so positions may differ from the service's list.
					GPParameter parameter = GPParameter.createFromJson(parser);
					if (parameter != null)
						parameters.add(parameter);
				}
				result._outputParameters = parameters.toArray(new GPParameter[0]);
			} else {
				// Unknown fields, and a "results" that is not an array, are skipped whole,
				// together with any nested content.
				parser.skipChildren();
			}
		}
		return result;
	}

	public GPMessage[] getMessages() {
		return _messages;
	}

	/**
	 * The output parameters of the execution, in the order the service lists them.
	 */
	public GPParameter[] getOutputParameters() {
		return _outputParameters;
	}
}

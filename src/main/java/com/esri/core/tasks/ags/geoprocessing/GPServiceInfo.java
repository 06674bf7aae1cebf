package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The description of a geoprocessing service: its tasks, execution type, result map service and
 * record limit.
 */
public class GPServiceInfo {

	private String _serviceDescription;
	private String[] _tasks = new String[0];
	private GPTaskInfo.ExecutionType _executionType;
	private String _resultMapServerName;
	private int _maximumRecords = -1;

	/**
	 * Reads the service description; the parser sits on (or just before) the object.
	 */
	public static GPServiceInfo fromJson(JsonParser parser) throws JsonParseException {
		if (!JsonUtils.isStartObject(parser))
			throw new EsriServiceException("Unable to parse the Response for this GPServiceInfo.");
		GPServiceInfo info = new GPServiceInfo();
		try {
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				parser.nextToken();
				if ("serviceDescription".equals(name)) {
					info._serviceDescription = parser.getText();
				} else if ("tasks".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
					ArrayList<String> tasks = new ArrayList<String>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						if (parser.getCurrentToken() == JsonToken.VALUE_STRING) {
							tasks.add(parser.getText());
						} else {
							parser.skipChildren();
						}
					}
					info._tasks = tasks.toArray(new String[0]);
				} else if ("executionType".equals(name)) {
					info._executionType = GPTaskInfo.ExecutionType.fromString(parser.getText());
				} else if ("resultMapServerName".equals(name)) {
					info._resultMapServerName = parser.getText();
				} else if ("maximumRecords".equals(name)) {
					info._maximumRecords = parser.getIntValue();
				} else {
					parser.skipChildren();
				}
			}
		} catch (JsonParseException e) {
			throw e;
		} catch (java.io.IOException e) {
			throw new EsriServiceException(e.getMessage());
		}
		return info;
	}

	/**
	 * Fetches the description from the service URL.
	 */
	public static GPServiceInfo fromUrl(String serviceUrl, UserCredentials credentials) throws JsonParseException {
		Map params = new HashMap();
		params.put("f", "json");
		JsonParser parser = RequestHandler.fetchParser(serviceUrl, params, AuthContext.forUrl(serviceUrl, credentials));
		return fromJson(parser);
	}

	public String getServiceDescription() {
		return _serviceDescription;
	}

	public String[] getTasks() {
		return _tasks;
	}

	public GPTaskInfo.ExecutionType getExecutionType() {
		return _executionType;
	}

	public String getResultMapServerName() {
		return _resultMapServerName;
	}

	public int getMaximumRecords() {
		return _maximumRecords;
	}
}

package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * The description of a geoprocessing service.
 */
public class GPServiceInfo {

	/**
	 * Reads (consumes) the service description; the parser sits on (or just before) the object.
	 */
	public static GPServiceInfo fromJson(JsonParser parser) throws JsonParseException {
		if (!JsonUtils.isStartObject(parser))
			throw new EsriServiceException("Unable to parse the Response for this GPServiceInfo.");
		GPServiceInfo info = new GPServiceInfo();
		try {
			parser.skipChildren();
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
		try {
			return fromJson(parser);
		} finally {
			try {
				parser.close();
			} catch (java.io.IOException e) {
				// nothing more to do once the description has been read
			}
		}
	}
}

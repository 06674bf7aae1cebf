package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One feature of a query response, read for its object id.
 */
public class ParsedFeature {
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
	private long id = -1;

	/**
	 * Reads a {"attributes": {..}, "geometry": {..}} object; the id is the value of the object
	 * id field (-1 when it is missing or not a number).
	 */
	public static ParsedFeature parse(JsonParser parser, SpatialReference spatialReference,
			String objectIdField) throws IOException {
		ParsedFeature feature = new ParsedFeature();
		if (!JsonUtils.isStartObject(parser)) {
			parser.skipChildren();
			return feature;
		}
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("attributes".equals(name)) {
				JsonUtils.readAttributes(parser, feature.attributes);
			} else {
				parser.skipChildren();
			}
		}
		if (objectIdField != null) {
			for (Map.Entry<String, Object> entry : feature.attributes.entrySet()) {
				if (objectIdField.equalsIgnoreCase(entry.getKey())
						&& entry.getValue() instanceof Number) {
					feature.id = ((Number) entry.getValue()).longValue();
					break;
				}
			}
		}
		return feature;
	}

	public long getId() {
		return id;
	}
}

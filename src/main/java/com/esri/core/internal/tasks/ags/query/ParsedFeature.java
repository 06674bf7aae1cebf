package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One feature of a query response: its attributes, its geometry in the response's spatial
 * reference, and its object id.
 */
public class ParsedFeature {
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
	private Geometry geometry;
	private SpatialReference spatialReference;
	private long id = -1;

	/**
	 * Reads a {"attributes": {..}, "geometry": {..}} object; the id is the value of the object
	 * id field (-1 when it is missing or not a number).
	 */
	public static ParsedFeature parse(JsonParser parser, SpatialReference spatialReference,
			String objectIdField) throws IOException {
		ParsedFeature feature = new ParsedFeature();
		feature.spatialReference = spatialReference;
		if (!JsonUtils.isStartObject(parser)) {
			parser.skipChildren();
			return feature;
		}
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("attributes".equals(name)) {
				JsonUtils.readAttributes(parser, feature.attributes);
			} else if ("geometry".equals(name)) {
				feature.geometry = parser.getCurrentToken() == JsonToken.START_OBJECT ? JsonUtils
						.readGeometry(parser) : null;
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

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}
}

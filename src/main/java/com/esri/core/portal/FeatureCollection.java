package com.esri.core.portal;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Features stored in a web map or a portal item: layers, each with its definition, features
 * and popup.
 */
public class FeatureCollection {

	List<WebMapSubLayer> layers;
	boolean showLegend = true;

	/**
	 * Reads a feature collection object, or returns null when the parser is not at one.
	 */
	public static FeatureCollection fromJson(JsonParser parser) throws PortalException {
		try {
			if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
				parser.skipChildren();
				return null;
			}
			FeatureCollection collection = new FeatureCollection();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				parser.nextToken();
				if ("layers".equals(name)) {
					collection.layers = new ArrayList<WebMapSubLayer>();
					if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							WebMapSubLayer layer = WebMapSubLayer.fromJson(parser);
							if (layer != null)
								collection.layers.add(layer);
						}
					}
				} else if ("showLegend".equals(name)) {
					collection.showLegend = parser.getBooleanValue();
				} else {
					parser.skipChildren();
				}
			}
			return collection;
		} catch (PortalException e) {
			throw e;
		} catch (Exception e) {
			throw new PortalException("Unable to construct a FeatureCollection.", e);
		}
	}

	public List<WebMapSubLayer> getLayers() {
		return layers;
	}

	public boolean isShowLegend() {
		return showLegend;
	}
}

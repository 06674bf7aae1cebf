package com.esri.core.portal;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The base map of a web map: the layers ("baseMapLayers") drawn under the
 * operational layers.
 */
public class BaseMap {

	List<WebMapLayer> baseMapLayers;

	/**
	 * Reads a "baseMap" object, or returns null when the parser is not at one. Each layer is
	 * marked as a base layer.
	 */
	public static BaseMap fromJson(JsonParser parser) throws PortalException {
		try {
			if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
				parser.skipChildren();
				return null;
			}
			BaseMap baseMap = new BaseMap();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				parser.nextToken();
				if ("baseMapLayers".equals(name)) {
					baseMap.baseMapLayers = new ArrayList<WebMapLayer>();
					if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							WebMapLayer layer = WebMapLayer.fromJson(parser);
							if (layer != null) {
								layer.mIsBaseLayer = true;
								baseMap.baseMapLayers.add(layer);
							}
						}
					}
				} else {
					parser.skipChildren();
				}
			}
			return baseMap;
		} catch (PortalException e) {
			throw e;
		} catch (Exception e) {
			throw new PortalException("Unable to construct a BaseMap.", e);
		}
	}

	public List<WebMapLayer> getBaseMapLayers() {
		return baseMapLayers;
	}
}

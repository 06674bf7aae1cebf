package com.esri.core.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.TimeInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The description of a map service: the JSON of its REST resource ("<url>?f=json"), with the
 * layers and tables it lists.
 */
public class MapServiceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	String url;
	String mapName;
	SpatialReference spatialReference;
	Envelope initialExtent;
	Envelope fullExtent;
	LayerServiceInfo[] mapServiceLayerInfos;
	MapServiceCapabilities capabilities;
	boolean dynamicLayersSupported;
	double minScale;
	double maxScale;
	TimeInfo timeInfo;
	TileInfo tileInfo;

	/**
	 * Reads a map service object, or returns null when the parser is not at one. The url is the
	 * service URL it came from (may be null).
	 */
	public static MapServiceInfo fromJson(JsonParser parser, String url) throws IOException {
		if (!JsonUtils.isStartObject(parser))
			return null;
		MapServiceInfo info = new MapServiceInfo();
		info.url = url;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("mapName".equals(name)) {
				info.mapName = parser.getText();
			} else if ("spatialReference".equals(name)) {
				info.spatialReference = SpatialReference.fromJson(parser);
			} else if ("initialExtent".equals(name)) {
				info.initialExtent = readEnvelope(parser);
			} else if ("fullExtent".equals(name)) {
				info.fullExtent = readEnvelope(parser);
			} else if ("layers".equals(name)) {
				info.mapServiceLayerInfos = readLayers(parser, url);
			} else if ("capabilities".equals(name)) {
				info.capabilities = new MapServiceCapabilities(parser.getText());
			} else if ("supportsDynamicLayers".equals(name)) {
				info.dynamicLayersSupported = parser.getBooleanValue();
			} else if ("minScale".equals(name)) {
				info.minScale = parser.getDoubleValue();
			} else if ("maxScale".equals(name)) {
				info.maxScale = parser.getDoubleValue();
			} else if ("timeInfo".equals(name)) {
				if (parser.getCurrentToken() == JsonToken.START_OBJECT)
					info.timeInfo = TimeInfo.fromJson(parser);
				else
					parser.skipChildren();
			} else if ("tileInfo".equals(name)) {
				if (parser.getCurrentToken() == JsonToken.START_OBJECT)
					info.tileInfo = TileInfo.fromJson(parser);
				else
					parser.skipChildren();
			} else {
				parser.skipChildren();
			}
		}
		return info;
	}

	/**
	 * Reads an extent object; anything that is not an envelope gives null.
	 */
	static Envelope readEnvelope(JsonParser parser) throws IOException {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			parser.skipChildren();
			return null;
		}
		MapGeometry mapGeometry = JsonUtils.readMapGeometry(parser);
		Geometry geometry = mapGeometry == null ? null : mapGeometry.getGeometry();
		return geometry instanceof Envelope ? (Envelope) geometry : null;
	}

	/**
	 * Reads the "layers" or "tables" array; each entry's URL is the service URL plus its id.
	 */
	static LayerServiceInfo[] readLayers(JsonParser parser, String url) throws IOException {
		if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
			parser.skipChildren();
			return null;
		}
		List<LayerServiceInfo> layers = new ArrayList<LayerServiceInfo>();
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			LayerServiceInfo layer = LayerServiceInfo.fromJson(parser);
			if (layer == null)
				continue;
			if (url != null)
				layer.setURL(url + "/" + layer.getId());
			layers.add(layer);
		}
		return layers.toArray(new LayerServiceInfo[0]);
	}

	public String getUrl() {
		return url;
	}

	public String getMapName() {
		return mapName;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public Envelope getInitialExtent() {
		return initialExtent;
	}

	public Envelope getFullExtent() {
		return fullExtent;
	}

	public LayerServiceInfo[] getMapServiceLayerInfos() {
		return mapServiceLayerInfos;
	}

	public MapServiceCapabilities getCapabilities() {
		return capabilities;
	}

	public boolean isDynamicLayersSupported() {
		return dynamicLayersSupported;
	}

	public double getMinScale() {
		return minScale;
	}

	public double getMaxScale() {
		return maxScale;
	}

	public TimeInfo getTimeInfo() {
		return timeInfo;
	}

	/**
	 * The tiling scheme of a cached service, null for a dynamic one.
	 */
	public TileInfo getTileInfo() {
		return tileInfo;
	}
}

package com.esri.core.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The description of a feature service: the JSON of its REST resource ("<url>?f=json"), with its
 * layers, tables, extents and sync capabilities.
 */
public class FeatureServiceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * What a sync enabled service offers: the "syncCapabilities" object.
	 */
	public static class SyncCapabilities implements Serializable {
		private static final long serialVersionUID = 1L;

		boolean perLayerSyncSupported;

		static SyncCapabilities fromJson(JsonParser parser) throws IOException {
			SyncCapabilities caps = new SyncCapabilities();
			if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
				parser.skipChildren();
				return caps;
			}
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				parser.nextToken();
				if ("supportsPerLayerSync".equals(name))
					caps.perLayerSyncSupported = parser.getBooleanValue();
				else
					parser.skipChildren();
			}
			return caps;
		}

		public boolean isPerLayerSyncSupported() {
			return perLayerSyncSupported;
		}
	}

	SpatialReference spatialReference;
	Envelope initialExtent;
	LayerServiceInfo[] layers;
	LayerServiceInfo[] tables;
	SyncCapabilities syncCapabilities = new SyncCapabilities();

	/**
	 * Reads a feature service object, or returns null when the parser is not at one. The url is
	 * the service URL it came from (may be null).
	 */
	public static FeatureServiceInfo fromJson(JsonParser parser, String url) throws IOException {
		if (!JsonUtils.isStartObject(parser))
			return null;
		FeatureServiceInfo info = new FeatureServiceInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("spatialReference".equals(name)) {
				info.spatialReference = SpatialReference.fromJson(parser);
			} else if ("initialExtent".equals(name)) {
				info.initialExtent = MapServiceInfo.readEnvelope(parser);
			} else if ("layers".equals(name)) {
				info.layers = MapServiceInfo.readLayers(parser, url);
			} else if ("tables".equals(name)) {
				info.tables = MapServiceInfo.readLayers(parser, url);
			} else if ("syncCapabilities".equals(name)) {
				info.syncCapabilities = SyncCapabilities.fromJson(parser);
			} else {
				parser.skipChildren();
			}
		}
		return info;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public Envelope getInitialExtent() {
		return initialExtent;
	}

	/**
	 * The ids of all layers and tables, layers first, in service order.
	 */
	public int[] getLayerIds() {
		int layerCount = layers == null ? 0 : layers.length;
		int tableCount = tables == null ? 0 : tables.length;
		int[] ids = new int[layerCount + tableCount];
		for (int i = 0; i < layerCount; i++)
			ids[i] = layers[i].getId();
		for (int i = 0; i < tableCount; i++)
			ids[layerCount + i] = tables[i].getId();
		return ids;
	}

	public SyncCapabilities getSyncCapabilities() {
		return syncCapabilities;
	}
}

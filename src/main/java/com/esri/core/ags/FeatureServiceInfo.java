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
		boolean perReplicaSyncSupported;
		boolean registeringExistingDataSupported;
		boolean syncDirectionControlSupported;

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
				else if ("supportsPerReplicaSync".equals(name))
					caps.perReplicaSyncSupported = parser.getBooleanValue();
				else if ("supportsRegisteringExistingData".equals(name))
					caps.registeringExistingDataSupported = parser.getBooleanValue();
				else if ("supportsSyncDirectionControl".equals(name))
					caps.syncDirectionControlSupported = parser.getBooleanValue();
				else
					parser.skipChildren();
			}
			return caps;
		}

		public boolean isPerLayerSyncSupported() {
			return perLayerSyncSupported;
		}

		public boolean isPerReplicaSyncSupported() {
			return perReplicaSyncSupported;
		}

		public boolean isRegisteringExistingDataSupported() {
			return registeringExistingDataSupported;
		}

		public boolean isSyncDirectionControlSupported() {
			return syncDirectionControlSupported;
		}
	}

	String url;
	String description;
	String copyrightText;
	SpatialReference spatialReference;
	Envelope initialExtent;
	Envelope fullExtent;
	LayerServiceInfo[] layers;
	LayerServiceInfo[] tables;
	String capabilities;
	boolean syncEnabled;
	SyncCapabilities syncCapabilities = new SyncCapabilities();
	int maxRecordCount;

	/**
	 * Reads a feature service object, or returns null when the parser is not at one. The url is
	 * the service URL it came from (may be null).
	 */
	public static FeatureServiceInfo fromJson(JsonParser parser, String url) throws IOException {
		if (!JsonUtils.isStartObject(parser))
			return null;
		FeatureServiceInfo info = new FeatureServiceInfo();
		info.url = url;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("serviceDescription".equals(name) || "description".equals(name)) {
				if (info.description == null || "serviceDescription".equals(name))
					info.description = parser.getText();
			} else if ("copyrightText".equals(name)) {
				info.copyrightText = parser.getText();
			} else if ("spatialReference".equals(name)) {
				info.spatialReference = SpatialReference.fromJson(parser);
			} else if ("initialExtent".equals(name)) {
				info.initialExtent = MapServiceInfo.readEnvelope(parser);
			} else if ("fullExtent".equals(name)) {
				info.fullExtent = MapServiceInfo.readEnvelope(parser);
			} else if ("layers".equals(name)) {
				info.layers = MapServiceInfo.readLayers(parser, url);
			} else if ("tables".equals(name)) {
				info.tables = MapServiceInfo.readLayers(parser, url);
			} else if ("capabilities".equals(name)) {
				info.capabilities = parser.getText();
			} else if ("syncEnabled".equals(name)) {
				info.syncEnabled = parser.getBooleanValue();
			} else if ("syncCapabilities".equals(name)) {
				info.syncCapabilities = SyncCapabilities.fromJson(parser);
			} else if ("maxRecordCount".equals(name)) {
				info.maxRecordCount = parser.getIntValue();
			} else {
				parser.skipChildren();
			}
		}
		return info;
	}

	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return description;
	}

	public String getCopyrightText() {
		return copyrightText;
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

	public LayerServiceInfo[] getLayers() {
		return layers;
	}

	public LayerServiceInfo[] getTables() {
		return tables;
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

	public String getCapabilities() {
		return capabilities;
	}

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	public SyncCapabilities getSyncCapabilities() {
		return syncCapabilities;
	}

	public int getMaxRecordCount() {
		return maxRecordCount;
	}
}

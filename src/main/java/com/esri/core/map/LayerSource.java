package com.esri.core.map;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Layer source defines the layer's data source. This class is abstract, for
 * supported source type classes, see derived classes:
 * <ul>
 * <li>{@link LayerMapSource}</li>
 * <li>{@link LayerDataSource}</li>
 * </ul>
 */
public abstract class LayerSource {
	private LayerType layerType;

	/**
	 * The valid layer type values.
	 */
	public enum LayerType {
		MAPLAYER("mapLayer"), DATALAYER("dataLayer");

		String value;

		LayerType(String value) {
			this.value = value;
		}

		/**
		 * Matching ignores case, so "MapLayer" is also accepted. Any other string gives null, and
		 * value must not be null.
		 */
		static LayerType parse(String value) {
			LayerType type = null;
			if (value.equalsIgnoreCase("dataLayer"))
				type = LayerType.DATALAYER;
			if (value.equalsIgnoreCase("mapLayer"))
				type = LayerType.MAPLAYER;

			return type;
		}

		@Override
		public final String toString() {
			return value;
		}
	}

	/**
	 * Creates a LayerSource object from the given pullparser and if the
	 * Json-data is invalid returns null.
	 * 
	 * @param parser
	 *            the JsonParser to parse a layer source info
	 * @return the LayerMapSource or LayerDataSource object
	 * @throws JsonParseException
	 *             if any parsing error
	 */
	@SneakyThrows
	public static LayerSource fromJson(JsonParser parser)
			throws JsonParseException {
		// Returns null without consuming anything unless the parser is on START_OBJECT.
		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;

		LayerSource root = null;

		int layerId = -1;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String attributeName = parser.getCurrentName();
			parser.nextToken();
			if ("type".equals(attributeName)) {
				LayerType type = LayerType.parse(parser.getText());

				// Any type other than mapLayer, including an unknown one, produces a
				// LayerDataSource.
				if (type == LayerType.MAPLAYER)
					root = new LayerMapSource(-1);
				else
					root = new LayerDataSource();
			} else if ("mapLayerId".equals(attributeName)) {
				layerId = parser.getIntValue();
			} else {
				parser.skipChildren();
			}
		}

		// A map source keeps -1 as its layer id when "mapLayerId" is absent.
		if (root != null && root instanceof LayerMapSource)
			((LayerMapSource) root).setLayerId(layerId);

		return root;
	}

	void setLayerType(LayerType layerType) {
		this.layerType = layerType;
	}

	/**
	 * The type of the data source. It can be either mapLayer or dataLayer.
	 * 
	 * @return the layerType
	 */
	public LayerType getType() {
		return layerType;
	}

	public abstract String toJson();
}

package com.esri.core.portal;

import com.esri.core.map.FeatureSet;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * One entry of a web map layer's "layers" array: a sub-layer of a map service, a WMS layer, or
 * a layer of a feature collection with its definition and features.
 */
public class WebMapSubLayer {

	int layerId = -1;
	String name;
	String title;
	String layerURL;
	String legendURL;
	boolean showLegend = true;
	boolean showLegendSet;
	String layerDefinition;
	FeatureSet featureSet;
	WebMapPopupInfo webMapPopupInfo;

	WebMapSubLayer() {
	}

	/**
	 * Reads a sub-layer object, or returns null when the parser is not at one. The layer
	 * definition is kept as JSON text.
	 */
	protected static WebMapSubLayer fromJson(JsonParser parser) throws PortalException {
		try {
			if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
				parser.skipChildren();
				return null;
			}
			WebMapSubLayer subLayer = new WebMapSubLayer();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String field = parser.getCurrentName();
				parser.nextToken();
				if ("id".equals(field)) {
					subLayer.layerId = parser.getIntValue();
				} else if ("name".equals(field)) {
					subLayer.name = parser.getText();
				} else if ("title".equals(field)) {
					subLayer.title = parser.getText();
				} else if ("layerUrl".equals(field)) {
					subLayer.layerURL = parser.getText();
				} else if ("legendUrl".equals(field)) {
					subLayer.legendURL = parser.getText();
				} else if ("showLegend".equals(field)) {
					subLayer.showLegend = parser.getBooleanValue();
					subLayer.showLegendSet = true;
				} else if ("layerDefinition".equals(field)) {
					if (parser.getCurrentToken() == JsonToken.START_OBJECT)
						subLayer.layerDefinition = new ObjectMapper().readTree(parser).toString();
					else
						parser.skipChildren();
				} else if ("featureSet".equals(field)) {
					if (parser.getCurrentToken() == JsonToken.START_OBJECT)
						subLayer.featureSet = FeatureSet.fromJson(parser);
					else
						parser.skipChildren();
				} else if ("popupInfo".equals(field)) {
					subLayer.webMapPopupInfo = WebMapPopupInfo.fromJson(parser);
				} else {
					parser.skipChildren();
				}
			}
			return subLayer;
		} catch (PortalException e) {
			throw e;
		} catch (Exception e) {
			throw new PortalException("Unable to construct a WebMapSubLayer.", e);
		}
	}

	public int getLayerId() {
		return layerId;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getLayerURL() {
		return layerURL;
	}

	public String getLegendURL() {
		return legendURL;
	}

	public boolean isShowLegend() {
		return showLegend;
	}

	/**
	 * True when the JSON gave showLegend itself; a sub-layer without it takes its layer's.
	 */
	public boolean hasShowLegend() {
		return showLegendSet;
	}

	public String getLayerDefinition() {
		return layerDefinition;
	}

	public FeatureSet getFeatureSet() {
		return featureSet;
	}

	public WebMapPopupInfo getWebMapPopupInfo() {
		return webMapPopupInfo;
	}
}

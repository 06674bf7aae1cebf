/*
 * Pairs a popup definition parsed from web-map JSON with the layer URL it applies to; fromJson
 * fills only the popup part, so layerUrl stays null until a caller such as WebMapLayer.fromJson
 * sets it.
 */
package com.esri.core.portal;

import com.esri.core.map.popup.PopupInfo;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class WebMapPopupInfo {
	PopupInfo popupInfo;
	
	String layerUrl; 
	
	WebMapPopupInfo() {
	}

	protected static WebMapPopupInfo fromJson(JsonParser jsonParser)
			throws PortalException {
		try {
			JsonToken token = jsonParser.getCurrentToken();
			// A non-object token yields null rather than an exception, so callers must null-check
			// the result.
			if (token != JsonToken.START_OBJECT) {
				return null;
			}
			WebMapPopupInfo webMapPopupInfo = new WebMapPopupInfo();

			webMapPopupInfo.popupInfo = PopupInfo.fromJson(jsonParser);
			
			return webMapPopupInfo;
		} catch (Exception e) {
			// Any parse failure is wrapped in a PortalException.
			throw new PortalException("Unable to construct a WebMapPopupInfo.",
					e);
		}
	}

	public String getLayerUrl() {
		return layerUrl;
	}

	public PopupInfo getPopupInfo() {
		return popupInfo;
	}

	public void setLayerUrl(String layerUrl) {
		this.layerUrl = layerUrl;
	}

	public void setPopupInfo(PopupInfo popupInfo) {
		this.popupInfo = popupInfo;
	}
}

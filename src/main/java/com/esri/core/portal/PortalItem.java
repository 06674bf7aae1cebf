package com.esri.core.portal;

import com.esri.core.geometry.Envelope;
import com.esri.core.internal.io.handler.BinaryRequestHandler;
import com.esri.core.internal.tasks.ags.PortalResponseHandler;
import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * An item of a portal (a web map, a service, a file...): its description from
 * "<sharing>/content/items/<id>", and its data from ".../data".
 */
public class PortalItem {

	Portal portal;
	String itemId;
	PortalItemType type;
	Envelope extent;

	public PortalItem(Portal portal) {
		this.portal = portal;
	}

	/**
	 * Fetches the item's description. Throws EsriServiceException when the portal reports an
	 * error (e.g. an unknown id).
	 */
	public static PortalItem fetchItem(Portal portal, String itemId) throws IOException {
		String itemUrl = portal.findSharingUrl() + "/content/items/" + itemId;
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		PortalResponseHandler handler = new PortalResponseHandler(portal);
		return handler.toItem(handler.read(itemUrl, params, portal.getAuthContext(itemUrl)));
	}

	/**
	 * Reads an item object. The extent is kept only when it is the portal's
	 * [[xmin, ymin], [xmax, ymax]] form in WGS84.
	 */
	public static PortalItem fromJson(JsonParser parser, Portal portal) throws IOException {
		if (!JsonUtils.isStartObject(parser))
			return null;
		PortalItem item = new PortalItem(portal);
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("id".equals(name)) {
				item.itemId = parser.getText();
			} else if ("type".equals(name)) {
				item.type = PortalItemType.fromString(parser.getText());
			} else if ("extent".equals(name)) {
				item.extent = readExtent(parser);
			} else {
				parser.skipChildren();
			}
		}
		return item;
	}

	private static Envelope readExtent(JsonParser parser) throws IOException {
		if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
			parser.skipChildren();
			return null;
		}
		List<double[]> corners = new ArrayList<double[]>();
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			if (parser.getCurrentToken() == JsonToken.START_ARRAY)
				corners.add(JsonUtils.readDoubleArray(parser));
			else
				parser.skipChildren();
		}
		if (corners.size() != 2 || corners.get(0) == null || corners.get(1) == null
				|| corners.get(0).length < 2 || corners.get(1).length < 2)
			return null;
		return new Envelope(corners.get(0)[0], corners.get(0)[1], corners.get(1)[0], corners
				.get(1)[1]);
	}

	/**
	 * The item's data ("<sharing>/content/items/<id>/data"): for a web map, its JSON.
	 */
	public byte[] fetchData() {
		String dataUrl = portal.findSharingUrl() + "/content/items/" + itemId + "/data";
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		return BinaryRequestHandler.getBytes(dataUrl, params, portal.getAuthContext(dataUrl),
				null);
	}

	public Portal getPortal() {
		return portal;
	}

	/**
	 * The item's type, or null for a type this enumeration does not name.
	 */
	public PortalItemType getType() {
		return type;
	}

	/**
	 * The item's extent in WGS84, or null.
	 */
	public Envelope getExtent() {
		return extent;
	}
}

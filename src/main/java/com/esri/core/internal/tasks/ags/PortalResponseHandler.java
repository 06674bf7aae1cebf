package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.PortalUser;
import com.esri.core.portal.PortalUserContent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * Reads the responses of a portal's sharing API: a portal answers a failed request with
 * {"error": {"code": .., "message": ..}}, which becomes an EsriServiceException; other
 * responses become the portal objects they describe.
 */
public class PortalResponseHandler {

	private final Portal portal;

	public PortalResponseHandler(Portal portal) {
		this.portal = portal;
	}

	public Portal getPortal() {
		return portal;
	}

	/**
	 * Fetches a JSON response as a tree. Throws EsriServiceException for a portal error or a
	 * response that is not a JSON object.
	 */
	public JsonNode read(String url, Map params, AuthContext authContext) throws IOException {
		JsonParser parser = JsonRequestHandler.getJsonParser(url, params, authContext);
		JsonNode root;
		try {
			if (!JsonUtils.isStartObject(parser))
				throw new EsriServiceException("Unable to parse the portal response.");
			root = JsonUtils.readTree(parser);
		} finally {
			parser.close();
		}
		checkError(root);
		return root;
	}

	/**
	 * Throws EsriServiceException, with the portal's message and code, when the response is an
	 * error.
	 */
	public static void checkError(JsonNode root) {
		JsonNode error = root == null ? null : root.get("error");
		if (error == null || error.isNull())
			return;
		String message = JsonUtils.getStringOr(error, "message", "Portal request failed.");
		int code = JsonUtils.getInt(error, "code", 0);
		throw new EsriServiceException(code != 0 ? message + " (" + code + ")" : message);
	}

	public PortalUser toUser(JsonNode root) throws IOException {
		JsonParser parser = root.traverse();
		try {
			return PortalUser.fromJson(parser, portal);
		} finally {
			parser.close();
		}
	}

	public PortalItem toItem(JsonNode root) throws IOException {
		JsonParser parser = root.traverse();
		try {
			return PortalItem.fromJson(parser, portal);
		} finally {
			parser.close();
		}
	}

	/**
	 * The "items" of a user content response as PortalItems and its "folders" as they are
	 * (JSON objects with id and title).
	 */
	public PortalUserContent toUserContent(JsonNode root) throws IOException {
		List items = new ArrayList();
		JsonNode itemsNode = root.get("items");
		if (itemsNode != null && itemsNode.isArray()) {
			for (Iterator<JsonNode> it = itemsNode.getElements(); it.hasNext();)
				items.add(toItem(it.next()));
		}
		List folders = new ArrayList();
		JsonNode foldersNode = root.get("folders");
		if (foldersNode != null && foldersNode.isArray()) {
			for (Iterator<JsonNode> it = foldersNode.getElements(); it.hasNext();)
				folders.add(it.next());
		}
		return new PortalUserContent(items, folders);
	}
}

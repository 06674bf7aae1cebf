package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

/**
 * A group of a portal, as listed among a user's groups.
 */
public class PortalGroup {

	PortalGroup() {
	}

	/**
	 * Reads (consumes) a group object, or returns null when the parser is not at one.
	 */
	public static PortalGroup fromJson(JsonParser parser, Portal portal) throws IOException {
		if (!JsonUtils.isStartObject(parser))
			return null;
		parser.skipChildren();
		return new PortalGroup();
	}
}

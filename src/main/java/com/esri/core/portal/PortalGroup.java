package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A group of a portal, as listed among a user's groups.
 */
public class PortalGroup {

	final Portal portal;
	String groupId;
	String title;
	String owner;
	String description;
	String snippet;
	String thumbnailFileName;
	PortalAccess access;
	boolean invitationOnly;
	long created;
	long modified;
	List<String> tags;

	PortalGroup(Portal portal) {
		this.portal = portal;
	}

	/**
	 * Reads a group object, or returns null when the parser is not at one.
	 */
	public static PortalGroup fromJson(JsonParser parser, Portal portal) throws IOException {
		if (!JsonUtils.isStartObject(parser))
			return null;
		PortalGroup group = new PortalGroup(portal);
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("id".equals(name)) {
				group.groupId = parser.getText();
			} else if ("title".equals(name)) {
				group.title = parser.getText();
			} else if ("owner".equals(name)) {
				group.owner = parser.getText();
			} else if ("description".equals(name)) {
				group.description = parser.getText();
			} else if ("snippet".equals(name)) {
				group.snippet = parser.getText();
			} else if ("thumbnail".equals(name)) {
				group.thumbnailFileName = parser.getText();
			} else if ("access".equals(name)) {
				group.access = PortalAccess.fromString(parser.getText(),
						portal != null && portal.isPreVersion162());
			} else if ("isInvitationOnly".equals(name)) {
				group.invitationOnly = parser.getBooleanValue();
			} else if ("created".equals(name)) {
				group.created = parser.getLongValue();
			} else if ("modified".equals(name)) {
				group.modified = parser.getLongValue();
			} else if ("tags".equals(name)) {
				group.tags = new ArrayList<String>();
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY)
						group.tags.add(parser.getText());
				}
			} else {
				parser.skipChildren();
			}
		}
		return group;
	}

	public Portal getPortal() {
		return portal;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getTitle() {
		return title;
	}

	public String getOwner() {
		return owner;
	}

	public String getDescription() {
		return description;
	}

	public String getSnippet() {
		return snippet;
	}

	public PortalAccess getAccess() {
		return access;
	}

	public boolean isInvitationOnly() {
		return invitationOnly;
	}

	public long getCreated() {
		return created;
	}

	public long getModified() {
		return modified;
	}

	public List<String> getTags() {
		return tags;
	}
}

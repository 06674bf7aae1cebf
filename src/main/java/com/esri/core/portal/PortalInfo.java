package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonNode;

/**
 * A portal's self description ("<sharing>/portals/self"): its version and the keys it hands
 * to clients.
 */
public class PortalInfo {

	String version;
	String bingKey;

	static PortalInfo fromJson(JsonNode root) {
		PortalInfo info = new PortalInfo();
		info.version = JsonUtils.getStringOrNull(root, "currentVersion");
		info.bingKey = JsonUtils.getStringOrNull(root, "bingKey");
		return info;
	}

	public String getBingKey() {
		return bingKey;
	}

	/**
	 * Compares the dotted version ("1.6.1", "2.3") with the given one; an unknown version counts
	 * as current.
	 */
	boolean isVersionBefore(int major, int minor, int patch) {
		if (version == null)
			return false;
		String[] parts = version.trim().split("\\.");
		int[] wanted = { major, minor, patch };
		for (int i = 0; i < wanted.length; i++) {
			int value = 0;
			if (i < parts.length) {
				try {
					value = Integer.parseInt(parts[i].trim());
				} catch (NumberFormatException e) {
					return false;
				}
			}
			if (value != wanted[i])
				return value < wanted[i];
		}
		return false;
	}
}

package com.esri.core.portal;

import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.tasks.ags.PortalResponseHandler;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * A portal, reached at its URL (e.g. "https://host/portal") with optional credentials. Requests
 * go to its sharing API at "<url>/sharing/rest".
 */
public class Portal {

	final String url;
	UserCredentials credentials;
	PortalInfo portalInfo;

	public Portal(String url, UserCredentials credentials) {
		this.url = url;
		this.credentials = credentials;
	}

	public String getUrl() {
		return url;
	}

	public UserCredentials getCredentials() {
		return credentials;
	}

	/**
	 * The sharing API root. A URL that already names it is kept, ".../sharing" gets "/rest",
	 * any other URL gets "/sharing/rest".
	 */
	public String findSharingUrl() {
		String base = url;
		while (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		int rest = base.indexOf("/sharing/rest");
		if (rest >= 0)
			return base.substring(0, rest + "/sharing/rest".length());
		if (base.endsWith("/sharing"))
			return base + "/rest";
		return base + "/sharing/rest";
	}

	AuthContext getAuthContext(String requestUrl) {
		return AuthContext.create(requestUrl, credentials);
	}

	/**
	 * Fetches the portal's self description ("<sharing>/portals/self") and keeps it for
	 * isPreVersion162.
	 */
	public PortalInfo fetchPortalInfo() throws IOException {
		String infoUrl = findSharingUrl() + "/portals/self";
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		JsonNode root = new PortalResponseHandler(this).read(infoUrl, params,
				getAuthContext(infoUrl));
		PortalInfo info = PortalInfo.fromJson(root);
		this.portalInfo = info;
		return info;
	}

	/**
	 * True for portals older than version 1.6.2, which name some values differently. The
	 * version comes from the portal's self description, fetched once; a portal whose description
	 * cannot be read counts as current.
	 */
	public boolean isPreVersion162() {
		if (portalInfo == null) {
			try {
				fetchPortalInfo();
			} catch (Exception e) {
				return false;
			}
		}
		return portalInfo.isVersionBefore(1, 6, 2);
	}
}

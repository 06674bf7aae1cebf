package com.esri.core.internal.catalog;

import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.HttpServiceUtils;
import com.esri.core.io.UserCredentials;

/**
 * A portal, by its root URL, with the user's credentials: where groups, users and items fetch
 * their details and thumbnails from.
 */
public class Catalog {
	private final String url;
	private final UserCredentials credentials;

	/**
	 * @param url
	 *            the portal root, for example https://host/portal (no trailing slash).
	 * @param credentials
	 *            the user's account or token, or null for anonymous access.
	 */
	public Catalog(String url, UserCredentials credentials) {
		this.url = url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		this.credentials = credentials;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The context the catalog's requests authenticate with; tokens come from the portal's
	 * generateToken unless the credentials name another token service. Null when anonymous.
	 */
	public AuthContext getCredentials() {
		AuthContext context = AuthContext.create(url, credentials);
		if (context != null && context.getTokenServiceUrl() == null) {
			context.setTokenServiceUrl(url + "/sharing/generateToken");
		}
		return context;
	}

	/**
	 * The user's token: the one the credentials hold, or one generated for their account. Null
	 * when anonymous.
	 */
	public String getUserToken() {
		if (credentials == null) {
			return null;
		}
		String token = credentials.getToken();
		if (token == null && credentials.getUserName() != null
				&& credentials.getUserName().trim().length() > 0) {
			token = HttpServiceUtils.fetchToken(getCredentials(), 1);
		}
		return token;
	}
}

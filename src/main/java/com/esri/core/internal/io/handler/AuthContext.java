package com.esri.core.internal.io.handler;

import com.esri.core.io.UserCredentials;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The credentials that go with the requests to one service URL, with the token service URL and the
 * SSL requirement learnt while fetching tokens. Credentials registered for a service URL (or a
 * prefix of it) are cached, and a context created with no credentials of its own takes them.
 */
public class AuthContext {

	/**
	 * Service URL or URL prefix to UserCredentials. Lock on the map itself for compound updates.
	 */
	public static final Map cache = Collections.synchronizedMap(new HashMap());

	final String url;

	final UserCredentials credentials;

	private String tokenServiceUrl;

	private boolean sslRequired;

	AuthContext(String url, UserCredentials credentials) {
		this.url = url;
		this.credentials = credentials;
		this.tokenServiceUrl = credentials != null ? credentials.getTokenServiceUrl() : null;
		this.sslRequired = credentials != null && credentials.isSSLRequired();
	}

	/**
	 * The context for requests to url. With no credentials, the ones cached for url or for the
	 * longest cached prefix of it are taken; with none of either, there is no context (null).
	 */
	public static AuthContext create(String url, UserCredentials credentials) {
		UserCredentials used = credentials != null ? credentials : lookup(url);
		if (used == null) {
			return null;
		}
		return new AuthContext(url, used);
	}

	/**
	 * Same as {@link #create(String, UserCredentials)}.
	 */
	public static AuthContext forUrl(String url, UserCredentials credentials) {
		return create(url, credentials);
	}

	/**
	 * Makes the credentials ready for url: HTTP credentials are handed to the HTTP client, token
	 * credentials with an account and no token get one from the token service. Throws when the
	 * token service refuses the account.
	 */
	public static void register(String url, UserCredentials credentials) {
		if (credentials == null) {
			return;
		}
		UserCredentials.AuthenticationType type = credentials.getAuthenticationType();
		if (type == UserCredentials.AuthenticationType.HTTP) {
			HttpServiceUtils.setCredentials2(url, credentials);
		} else if (credentials.getToken() == null && credentials.getUserName() != null
				&& credentials.getUserName().trim().length() > 0) {
			if (type == null || type == UserCredentials.AuthenticationType.NONE
					|| type == UserCredentials.AuthenticationType.UNKNOWN) {
				credentials.setAuthenticationType(UserCredentials.AuthenticationType.TOKEN);
			}
			if (credentials.getAuthenticationType() == UserCredentials.AuthenticationType.TOKEN) {
				HttpServiceUtils.fetchToken(new AuthContext(url, credentials), 1);
			}
		}
	}

	/**
	 * Forgets the credentials cached for url, for its prefixes and for the URLs under it, and the
	 * HTTP credentials given to the client for its host.
	 */
	public static void clearCachedCredentials(String url) {
		if (url == null) {
			return;
		}
		synchronized (cache) {
			for (Iterator it = cache.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				if (url.startsWith(key) || key.startsWith(url)) {
					it.remove();
				}
			}
		}
		HttpServiceUtils.setCredentials2(url, null);
	}

	private static UserCredentials lookup(String url) {
		if (url == null) {
			return null;
		}
		synchronized (cache) {
			UserCredentials found = (UserCredentials) cache.get(url);
			if (found != null) {
				return found;
			}
			String bestKey = null;
			for (Iterator it = cache.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				if (url.startsWith(key) && cache.get(key) != null
						&& (bestKey == null || key.length() > bestKey.length())) {
					bestKey = key;
				}
			}
			return bestKey != null ? (UserCredentials) cache.get(bestKey) : null;
		}
	}

	/**
	 * The URL a request to url goes to: over https when the token service asked for SSL.
	 */
	public String resolveUrl(String url) {
		if (url != null && isSslRequired() && url.regionMatches(true, 0, "http://", 0, 7)) {
			return "https://" + url.substring(7);
		}
		return url;
	}

	public String getTokenServiceUrl() {
		return tokenServiceUrl;
	}

	/**
	 * Also kept in the credentials, so later contexts made from them use it.
	 */
	public void setTokenServiceUrl(String tokenServiceUrl) {
		this.tokenServiceUrl = tokenServiceUrl;
		if (credentials != null) {
			credentials.setTokenServiceUrl(tokenServiceUrl);
		}
	}

	boolean isSslRequired() {
		return sslRequired || (credentials != null && credentials.isSSLRequired());
	}

	public void setSslRequired(boolean sslRequired) {
		this.sslRequired = sslRequired;
		if (credentials != null) {
			credentials.setSSLRequired(sslRequired);
		}
	}
}

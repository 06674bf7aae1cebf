package com.esri.core.internal.tasks.oauth;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Talks to a portal's OAuth 2.0 token endpoint (<sharing base>/oauth2/token): exchanges a
 * refresh token for a new access token.
 */
public class OAuthHandler {

	/**
	 * One token endpoint answer.
	 */
	public static class TokenResult {
		String accessToken;
		long expiresInSeconds = -1L;
		String refreshToken;
		String userName;

		public String getAccessToken() {
			return accessToken;
		}

		/**
		 * Seconds the access token lives, or -1 when the answer gave none.
		 */
		public long getExpiresInSeconds() {
			return expiresInSeconds;
		}

		/**
		 * A new refresh token, when the endpoint issued one.
		 */
		public String getRefreshToken() {
			return refreshToken;
		}

		public String getUserName() {
			return userName;
		}
	}

	/**
	 * POSTs grant_type=refresh_token with the client id and refresh token, and reads the answer.
	 * Throws EsriServiceException when the answer holds no access token.
	 */
	public TokenResult refreshAccessToken(String sharingBaseUrl, String clientId,
			String refreshToken) throws IOException {
		Map params = new HashMap();
		params.put("client_id", clientId);
		params.put("grant_type", "refresh_token");
		params.put("refresh_token", refreshToken);
		params.put("f", "json");

		JsonParser parser = JsonRequestHandler.postJsonParser(sharingBaseUrl + "/oauth2/token",
				params, null);
		TokenResult result = new TokenResult();
		try {
			if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
				throw new EsriServiceException("Unable to parse the OAuth token response.");
			}
			String error = null;
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				parser.nextToken();
				if ("access_token".equals(name)) {
					result.accessToken = parser.getText();
				} else if ("expires_in".equals(name)) {
					result.expiresInSeconds = parser.getValueAsLong();
				} else if ("refresh_token".equals(name)) {
					result.refreshToken = parser.getText();
				} else if ("username".equals(name)) {
					result.userName = parser.getText();
				} else if ("error_description".equals(name) || ("error".equals(name)
						&& parser.getCurrentToken() == JsonToken.VALUE_STRING && error == null)) {
					error = parser.getText();
				} else {
					parser.skipChildren();
				}
			}
			if (result.accessToken == null || result.accessToken.length() == 0) {
				throw new EsriServiceException(error != null ? error
						: "The OAuth token response holds no access token.");
			}
		} finally {
			parser.close();
		}
		return result;
	}
}

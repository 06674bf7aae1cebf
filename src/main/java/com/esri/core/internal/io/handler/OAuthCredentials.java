package com.esri.core.internal.io.handler;

import com.esri.core.internal.tasks.oauth.OAuthHandler;
import com.esri.core.io.UserCredentials;

import java.io.IOException;

/**
 * Token credentials of an app signed in to a portal through OAuth: the access token is renewed
 * from the refresh token at the portal's token endpoint.
 */
class OAuthCredentials extends UserCredentials {
  private static final long serialVersionUID = 2730214478425133412L;

  private final String clientId;
  private String refreshToken;
  private final String portalUrl;
  private transient OAuthHandler handler;

  OAuthCredentials(String clientId, String refreshToken, String portalUrl, OAuthHandler handler) {
    this.clientId = clientId;
    this.refreshToken = refreshToken;
    this.portalUrl = portalUrl;
    this.handler = handler;
    setAuthenticationType(UserCredentials.AuthenticationType.TOKEN);
    // the endpoint that renews the token, so an expired token is renewed and the request resent
    if (getBaseUrl() != null) {
      setTokenServiceUrl(getBaseUrl() + "/oauth2/token");
    }
  }

  OAuthCredentials(OAuthCredentials other) {
    super(other);
    this.clientId = other.clientId;
    this.refreshToken = other.refreshToken;
    this.portalUrl = other.portalUrl;
    this.handler = other.handler;
  }

  /**
   * True when there is a client id and a refresh token to renew the access token with.
   */
  boolean isOAuth() {
    return clientId != null && clientId.trim().length() > 0 && refreshToken != null
        && refreshToken.trim().length() > 0;
  }

  /**
   * The portal's sharing REST base, for example https://host/portal/sharing/rest.
   */
  String getBaseUrl() {
    if (portalUrl == null) {
      return null;
    }
    String base = portalUrl;
    int sharing = base.indexOf("/sharing");
    if (sharing >= 0) {
      base = base.substring(0, sharing);
    }
    while (base.endsWith("/")) {
      base = base.substring(0, base.length() - 1);
    }
    return base + "/sharing/rest";
  }

  /**
   * Gets a new access token for the refresh token and sets it, with its expiry, on these
   * credentials.
   */
  synchronized void refresh() throws IOException {
    if (handler == null) {
      handler = new OAuthHandler();
    }
    OAuthHandler.TokenResult result = handler.refreshAccessToken(getBaseUrl(), clientId, refreshToken);
    long expiry = result.getExpiresInSeconds() > 0
        ? System.currentTimeMillis() + result.getExpiresInSeconds() * 1000L : -1L;
    setUserToken(result.getAccessToken(), expiry, clientId);
    if (result.getRefreshToken() != null && result.getRefreshToken().length() > 0) {
      refreshToken = result.getRefreshToken();
    }
    if (result.getUserName() != null && result.getUserName().trim().length() > 0
        && (getUserName() == null || getUserName().trim().length() == 0)) {
      setUserName(result.getUserName());
    }
  }

  @Override
  public UserCredentials getCopy() {
    return new OAuthCredentials(this);
  }
}

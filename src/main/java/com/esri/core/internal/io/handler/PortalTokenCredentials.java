/*
 * Token credentials for a server federated with a portal, derived from the portal's own
 * credentials. Construction copies the portal user account and token service URL, then normally
 * fetches a server token at once. getFreshToken refreshes the portal token and then the server
 * token once the cached one has expired. Custom serialization writes the URL, root URL, portal
 * credentials and portal URL, and rebuilds the Portal when read. equals and hashCode compare those
 * same four values.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class PortalTokenCredentials extends UserCredentials {

  private String url;
  private String rootUrl;
  private UserCredentials portalCredentials;
  private static final long serialVersionUID = -2557709773935397308L;

  Portal portal;

  /**
   * The copy shares the portal and portal-credentials references; a null source leaves every field
   * null.
   */
  public PortalTokenCredentials(PortalTokenCredentials gis) {
    super(gis);
    if (gis != null) {
      url = gis.url;
      rootUrl = gis.rootUrl;
      portalCredentials = gis.portalCredentials;
      portal = gis.portal;
    }
  }

  public PortalTokenCredentials(final String url, final Portal portal, final String rootUrl) {
    this(url, portal, rootUrl, true);
  }

  public PortalTokenCredentials(final String url, final Portal portal, final String rootUrl, final boolean requestToken) {
    this.portal = portal;
    this.url = url;
    // The portal must be non-null here; its credentials may be null, which skips the account and
    // token-service copying below.
    this.portalCredentials = portal.getCredentials();
    this.rootUrl = rootUrl;

    // token authentication, using the user account of the portal credentials
    this.setAuthenticationType(UserCredentials.AuthenticationType.TOKEN);
    // copy the user account (naive copy)
    if (portalCredentials != null && portalCredentials.getUserName() != null && portalCredentials.getUserName().trim().length() > 0 && portalCredentials.getPassword() != null && portalCredentials.getPassword().length() > 0) {
      // Copied only when both the user name (after trimming) and the password are non-empty.
      this.setUserAccount(portalCredentials.getUserName(), portalCredentials.getPassword());
    }
    // take the token service url from the portal credentials
    if (portalCredentials != null) {
      if (portalCredentials instanceof OAuthCredentials) {
        OAuthCredentials auth = (OAuthCredentials) portalCredentials;
        if (auth.getBaseUrl() != null) {
          setTokenServiceUrl(auth.getBaseUrl() + "/generateToken");
        }
      } else if (portalCredentials.getTokenServiceUrl() != null) {
        setTokenServiceUrl(portalCredentials.getTokenServiceUrl());
      }
    }

    if (requestToken) {
      // fetch a token for the server right away
      requestToken();
    }

    // the username may be null, so fall back to the portal user name
    if (portalCredentials != null && (getUserName() == null || getUserName().trim().length() == 0)) {
      // This runs after the token request, which may have changed the user name.
      setUserName(portalCredentials.getUserName());
    }
  }

  private void requestPortalToken() {
    // fetch a token for the portal credentials
    AuthContext nullAuthContext = AuthContext.create(portal.getUrl(), portalCredentials);
    // Refreshes the token held by the portal's own credentials object.
    HttpServiceUtils.fetchToken(nullAuthContext, 1);
  }

  private String requestToken() {
    // copy credentials
    AuthContext nullAuthContext = AuthContext.create(url, this.getCopy());
    String token = null;

    if (nullAuthContext != null) {
      HttpServiceUtils.fetchToken(nullAuthContext, 2);

      // extract the token from the AuthContext and use it with this
      // portal token object
      UserCredentials usingServerTokenCredentials = nullAuthContext.credentials;

      // cache the token, expiration, and referer, as these have been
      // updated in the above call
      token = usingServerTokenCredentials.getToken();
      // The token, expiry and referer obtained for the copy are written back onto this object.
      this.setUserToken(token, usingServerTokenCredentials.getTokenExpiry(), usingServerTokenCredentials.getReferer());
      this.setTokenServiceUrl(usingServerTokenCredentials.getTokenServiceUrl());
    }
    return token;
  }

  private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
    // When the base class asks for default deserialization, the custom field order below is
    // skipped.
    if (UserCredentials.isDefaultReadObject()) {
      in.defaultReadObject();
      return;
    }

    // Reads must follow the same order as writeObject: URL, root URL, portal credentials, portal
    // URL.
    url = (String) in.readObject();
    rootUrl = (String) in.readObject();
    portalCredentials = (UserCredentials) in.readObject();
    String portalUrl = (String) in.readObject();
    // The Portal is recreated from its URL and the restored credentials instead of being stored
    // itself.
    portal = new Portal(portalUrl, portalCredentials);
  }

  private void writeObject(java.io.ObjectOutputStream out) throws IOException {
    out.writeObject(url);
    out.writeObject(rootUrl);
    out.writeObject(portalCredentials);
    out.writeObject(portal.getUrl());
  }

  UserCredentials getPortalCredentials() {
    return portalCredentials;
  }

  String getRootUrl() {
    return rootUrl;
  }

  /**
   * Returns null while the current token is unexpired; a non-null result is the newly fetched
   * server token. Synchronized so concurrent callers do not both refresh.
   */
  synchronized String getFreshToken() {
    String token = null;
    // Example: an expiry of 1000 and a clock reading of 1000 already count as expired.
    if (System.currentTimeMillis() >= getTokenExpiry()) {
      // need a new portal/gis token
      requestPortalToken();

      // need a new server/service token
      token = requestToken();
    }
    return token;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    PortalTokenCredentials other = (PortalTokenCredentials) obj;
    if (url == null) {
      if (other.url != null)
        return false;
    } else if (!url.equals(other.url))
      return false;
    if (rootUrl == null) {
      if (other.rootUrl != null) {
        return false;
      }
    } else if (!rootUrl.equals(other.rootUrl)) {
      return false;
    }
    if (portalCredentials == null) {
      if (other.portalCredentials != null) {
        return false;
      }
    } else if (!portalCredentials.equals(other.portalCredentials)) {
      return false;
    }
    // The portal is compared by URL only, which assumes both objects have a non-null portal.
    if (portal.getUrl() == null) {
      if (other.portal.getUrl() != null) {
        return false;
      }
    } else if (!portal.getUrl().equals(other.portal.getUrl())) {
      return false;
    }
    return true;
  }

  @Override
  public UserCredentials getCopy() {
    return new PortalTokenCredentials(this);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((url == null) ? 0 : url.hashCode());
    result = prime * result + ((rootUrl == null) ? 0 : rootUrl.hashCode());
    result = prime * result + ((portalCredentials == null) ? 0 : portalCredentials.hashCode());
    // Hashes the same four values equals compares, so equal objects get equal hashes.
    result = prime * result + ((portal.getUrl() == null) ? 0 : portal.getUrl().hashCode());
    return result;
  }
}

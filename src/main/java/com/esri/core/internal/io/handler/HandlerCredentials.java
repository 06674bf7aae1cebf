/*
 * Holds the login data an HTTP handler sends: a username and password, or a token with its referer
 * and expiry, plus an API key, token service URL, authentication type and token-required flag.
 * Instances are copied field by field through the copy constructor or copy(), and custom
 * serialization writes the fields in a fixed order that readObject reads back. The static
 * key-store setters act for every instance at once and hand the stores to HttpServiceUtils. equals
 * and hashCode cover the same nine instance fields.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.io.UserCredentials.AuthenticationType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.KeyStore;

public class HandlerCredentials implements Serializable {
  private static final long serialVersionUID = 5661154003751399898L;

  protected String username = null;

  private String password = null;

  private String token = null;

  private String tokenServiceUrl = null;

  private String referer = null;

  private com.esri.core.io.UserCredentials.AuthenticationType authenticationType = null;

  /**
   * Starts as an empty string rather than null, so a fresh instance and one given setApiKey(null)
   * are not equal under equals.
   */
  private String apiKey = "";

  protected boolean tokenRequired;

  /**
   * Stays 0 until setToken runs; setTokenNoExpiry stores -1.
   */
  private long tokenExpiration;

  /**
   * Static, so there is one value for all instances, the last setter call wins, and it is not part
   * of serialized state.
   */
  private static KeyStore keyStore;

  public HandlerCredentials() {
  }

  /**
   * A null argument gives a default instance, with apiKey still "". The static key store is not
   * copied because it is never per instance.
   */
  public HandlerCredentials(HandlerCredentials other) {
    if (other != null) {
      this.token = other.token;
      this.username = other.username;
      this.password = other.password;
      this.tokenServiceUrl = other.tokenServiceUrl;
      this.tokenExpiration = other.tokenExpiration;
      this.referer = other.referer;
      this.tokenRequired = other.tokenRequired;
      this.authenticationType = other.authenticationType;
      this.apiKey = other.apiKey;
    }
  }

  public static void setKeyStore(KeyStore truststore) {
    // Null identity store and key type mean only the trust store is configured.
    setKeyStoreWithAlias(null, null, truststore);
  }
  
  public static void setKeyStoreWithAlias(KeyStore identityStore, String keyType, KeyStore truststore) {
    keyStore = truststore;
    HttpServiceUtils.setSslKeyStores(identityStore, keyType, truststore);
  }

  public static AuthenticationType parseAuthenticationType(String authtype) {
    return HttpServiceUtils.detectAuthType(authtype);
  }

  private void readObject(ObjectInputStream os) throws IOException, ClassNotFoundException {
    // A global switch on UserCredentials chooses default deserialization. Otherwise fields are
    // read as a boolean, a long, then seven objects, in exactly the order writeObject writes them,
    // so changing the order in one method alone breaks the stream.
    if (com.esri.core.io.UserCredentials.isDefaultReadObject()) {
      os.defaultReadObject();
    } else {
      this.tokenRequired = os.readBoolean();
      this.tokenExpiration = os.readLong();
      this.referer = (String) os.readObject();
      this.token = (String) os.readObject();
      this.tokenServiceUrl = (String) os.readObject();
      this.authenticationType = (AuthenticationType) os.readObject();
      this.apiKey = (String) os.readObject();
      this.password = (String) os.readObject();
      this.username = (String) os.readObject();
    }

  }

  /**
   * The field order here must match the else branch of readObject.
   */
  private void writeObject(ObjectOutputStream os) throws IOException {
    os.writeBoolean(tokenRequired);
    os.writeLong(tokenExpiration);
    os.writeObject(referer);
    os.writeObject(token);
    os.writeObject(tokenServiceUrl);
    os.writeObject(authenticationType);
    os.writeObject(apiKey);
    os.writeObject(password);
    os.writeObject(username);
  }

  public HandlerCredentials copy() {
    return new HandlerCredentials(this);
  }

  public void setAuthenticationType(AuthenticationType authenticationType) {
    this.authenticationType = authenticationType;

  }

  public void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  public void setToken(String token, long expiration, String referer) {
    // trim() means whitespace-only values such as "  " are rejected too; both token and referer
    // must be present.
    if ((token == null || token.trim().length() == 0) || (referer == null || referer.trim().length() == 0)) {
      throw new IllegalArgumentException("Token and referer must be a non-empty string");
    }

    this.token = token;
    this.referer = referer;
    this.tokenExpiration = expiration;
  }

  public void setCredentials(String username, String password) {
    // Once a token is set, this call only prints to stderr and returns without an exception. The
    // token check runs before argument validation, so even null arguments are ignored in that
    // state.
    if (this.token != null) {
      System.err
          .println("Credentials have been set with a token. Username and password will not be applied. Please create a new credentials object and set username and password on it.");
      return;
    }

    if ((username == null || username.trim().length() == 0) || (password == null || password.trim().length() == 0)) {
      throw new IllegalArgumentException("Username and password must be non-empty strings");
    }

    this.username = username;
    this.password = password;
  }

  public void setTokenRequired(boolean required) {
    this.tokenRequired = required;
  }

  public String getApiKey() {
    return apiKey;
  }

  public void setUsername(String username) {
    // Unlike setCredentials, this checks only the username and does not look at the token.
    if ((username == null || username.trim().length() == 0)) {
      throw new IllegalArgumentException("Username and password must be non-empty strings");
    }

    this.username = username;
  }

  public void setTokenNoExpiry(String token, String referer) {
    // -1 is passed as the expiry value.
    this.setToken(token, -1L, referer);
  }

  public String getToken() {
    return token;
  }

  public void setTokenServiceUrl(String tokenServiceUrl) {
    if (tokenServiceUrl == null || tokenServiceUrl.trim().length() == 0)
      throw new IllegalArgumentException("Token service URL is invalid " + tokenServiceUrl);
    this.tokenServiceUrl = tokenServiceUrl;
  }

  public long getTokenExpiration() {
    return tokenExpiration;
  }

  public String getReferer() {
    return referer;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Comparing classes exactly means a subclass instance never equals a base instance, even with
    // the same fields.
    if (getClass() != obj.getClass()) {
      return false;
    }
    HandlerCredentials other = (HandlerCredentials) obj;
    if (tokenRequired != other.tokenRequired) {
      return false;
    }
    if (apiKey == null) {
      if (other.apiKey != null) {
        return false;
      }
    } else if (!apiKey.equals(other.apiKey)) {
      return false;
    }
    if (referer == null) {
      if (other.referer != null) {
        return false;
      }
    } else if (!referer.equals(other.referer)) {
      return false;
    }
    if (token == null) {
      if (other.token != null) {
        return false;
      }
    } else if (!token.equals(other.token)) {
      return false;
    }
    if (tokenExpiration != other.tokenExpiration) {
      return false;
    }
    if (tokenServiceUrl == null) {
      if (other.tokenServiceUrl != null) {
        return false;
      }
    } else if (!tokenServiceUrl.equals(other.tokenServiceUrl)) {
      return false;
    }
    if (authenticationType != other.authenticationType) {
      return false;
    }
    if (password == null) {
      if (other.password != null) {
        return false;
      }
    } else if (!password.equals(other.password)) {
      return false;
    }
    if (username == null) {
      if (other.username != null) {
        return false;
      }
    } else if (!username.equals(other.username)) {
      return false;
    }
    return true;
  }

  public String getTokenServiceUrl() {
    return tokenServiceUrl;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // 1231 and 1237 are the constants Boolean.hashCode uses for true and false.
    result = prime * result + (tokenRequired ? 1231 : 1237);
    result = prime * result + ((apiKey == null) ? 0 : apiKey.hashCode());
    result = prime * result + ((referer == null) ? 0 : referer.hashCode());
    result = prime * result + ((token == null) ? 0 : token.hashCode());
    // Folds the long into an int the way Long.hashCode does. For -1, -1 >>> 32 is 0xFFFFFFFF, XOR
    // gives 0xFFFFFFFF00000000, and the int cast yields 0.
    result = prime * result + (int) (tokenExpiration ^ (tokenExpiration >>> 32));
    result = prime * result + ((tokenServiceUrl == null) ? 0 : tokenServiceUrl.hashCode());
    result = prime * result + ((authenticationType == null) ? 0 : authenticationType.hashCode());
    result = prime * result + ((password == null) ? 0 : password.hashCode());
    result = prime * result + ((username == null) ? 0 : username.hashCode());
    return result;
  }

  public boolean isTokenRequired() {
    return tokenRequired;
  }

  public AuthenticationType getAuthenticationType() {
    return authenticationType;
  }

  public boolean isEmpty() {
    // Only username and token count. An instance holding just an API key or a password is still
    // empty, and so is one whose username is "  " and whose token is null.
    return !((username != null && username.trim().length() > 0) || (token != null && token.trim().length() > 0));
  }

  @Override
  public String toString() {
    // Only the username is printed; password, token and API key are left out.
    return "UserCredentials [Username=" + username + "]";
  }
}

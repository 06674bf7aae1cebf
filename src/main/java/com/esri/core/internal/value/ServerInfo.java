package com.esri.core.internal.value;

import com.esri.core.internal.util.JsonUtils;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * What a server's "rest/info" tells: its version, the portal that owns it, and how it issues
 * tokens. {"currentVersion":..,"fullVersion":..,"owningSystemUrl":..,
 * "authInfo":{"isTokenBasedSecurity":..,"tokenServicesUrl":..,"shortLivedTokenValidity":..}}.
 */
public class ServerInfo {

  private double currentVersion;
  private String fullVersion;
  private String owningSystemUrl;
  private boolean tokenBasedSecurity;
  private String tokenServicesUrl;
  private int shortLivedTokenValidity;

  /**
   * The parser must be on START_OBJECT (or just before it), otherwise null is returned; it is
   * left on the matching END_OBJECT.
   */
  @SneakyThrows
  public static ServerInfo fromJson(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    ServerInfo info = new ServerInfo();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String field = parser.getCurrentName();
      JsonToken token = parser.nextToken();

      if ("currentVersion".equals(field)) {
        info.currentVersion = parser.getValueAsDouble();
      } else if ("fullVersion".equals(field)) {
        info.fullVersion = parser.getText();
      } else if ("owningSystemUrl".equals(field)) {
        info.owningSystemUrl = token == JsonToken.VALUE_NULL ? null : parser.getText();
      } else if ("authInfo".equals(field) && token == JsonToken.START_OBJECT) {
        while (parser.nextToken() != JsonToken.END_OBJECT) {
          String authField = parser.getCurrentName();
          parser.nextToken();
          if ("isTokenBasedSecurity".equals(authField)) {
            info.tokenBasedSecurity = parser.getValueAsBoolean();
          } else if ("tokenServicesUrl".equals(authField)) {
            info.tokenServicesUrl = parser.getText();
          } else if ("shortLivedTokenValidity".equals(authField)) {
            info.shortLivedTokenValidity = parser.getValueAsInt();
          } else {
            parser.skipChildren();
          }
        }
      } else {
        parser.skipChildren();
      }
    }
    return info;
  }

  public double getCurrentVersion() {
    return currentVersion;
  }

  public String getFullVersion() {
    return fullVersion;
  }

  /**
   * The url of the portal that owns the server, or null when no portal does.
   */
  public String getOwningSystemUrl() {
    return owningSystemUrl;
  }

  public boolean isTokenBasedSecurity() {
    return tokenBasedSecurity;
  }

  public String getTokenServicesUrl() {
    return tokenServicesUrl;
  }

  /**
   * How long a short-lived token lasts, in minutes.
   */
  public int getShortLivedTokenValidity() {
    return shortLivedTokenValidity;
  }

}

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

  private String owningSystemUrl;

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

      if ("owningSystemUrl".equals(field)) {
        info.owningSystemUrl = token == JsonToken.VALUE_NULL ? null : parser.getText();
      } else {
        parser.skipChildren();
      }
    }
    return info;
  }

  /**
   * The url of the portal that owns the server, or null when no portal does.
   */
  public String getOwningSystemUrl() {
    return owningSystemUrl;
  }

}

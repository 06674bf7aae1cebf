/*
 * Parses one edit outcome from a Jackson token stream. fromJson walks the object's members, keeps
 * objectId, globalId, success and the nested error, and skips anything else; afterwards only the
 * getters read the values.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The outcome of one edit: {"objectId":..,"globalId":..,"success":..,"error":{..}}.
 */
public class FeatureEditResult {

  /**
   * Stays -1 when the JSON has no objectId member.
   */
  private long objectId = -1;
  private String globalId;
  /**
   * False unless a success member says otherwise, so a result without one reads as failed.
   */
  private boolean success;
  private ServerError error;

  /**
   * Package-private, so code outside this package gets instances only through fromJson.
   */
  FeatureEditResult() {
  }

  /**
   * The parser must be on START_OBJECT, otherwise null is returned; it is left on the matching
   * END_OBJECT.
   */
  @SneakyThrows
  public static FeatureEditResult fromJson(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    FeatureEditResult result = new FeatureEditResult();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String field = parser.getCurrentName();
      // Moves from the member name to its value, which every branch below then reads.
      parser.nextToken();

      if ("objectId".equals(field)) {
        result.objectId = parser.getValueAsLong();
      } else if ("globalId".equals(field)) {
        result.globalId = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getText();
      } else if ("success".equals(field)) {
        result.success = parser.getValueAsBoolean();
      } else if ("error".equals(field)) {
        result.error = ServerError.fromJson(parser);
      } else {
        // Skips an unknown member's nested object or array whole, so the loop's next token is the
        // following member name.
        parser.skipChildren();
      }
    }
    return result;
  }

  public long getObjectId() {
    return objectId;
  }

  public String getGlobalId() {
    return globalId;
  }

  public boolean isSuccess() {
    return success;
  }

  /**
   * What went wrong, or null when the edit succeeded.
   */
  public ServerError getError() {
    return error;
  }

  @Override
  public String toString() {
    return "FeatureEditResult [objectId=" + objectId + ", globalId=" + globalId + ", success="
        + success + ", error=" + error + "]";
  }

}

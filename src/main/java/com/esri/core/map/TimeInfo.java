package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.Serializable;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The time a layer's data covers and the fields that hold it, as the service describes it in
 * "timeInfo".
 */
public class TimeInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private TimeExtent timeExtent;

  /**
   * Reads "timeInfo". The parser must be on START_OBJECT, otherwise null is returned; it is left
   * on the matching END_OBJECT.
   */
  @SneakyThrows

  public static TimeInfo fromJson(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    TimeInfo info = new TimeInfo();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String field = parser.getCurrentName();
      parser.nextToken();

      if ("timeExtent".equals(field)) {
        info.timeExtent = TimeExtent.fromJson(parser);
        if (info.timeExtent == null) {
          parser.skipChildren();
        }
      } else {
        parser.skipChildren();
      }
    }
    return info;
  }

  public TimeExtent getTimeExtent() {
    return timeExtent;
  }

}

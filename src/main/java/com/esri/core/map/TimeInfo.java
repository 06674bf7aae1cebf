package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.Serializable;
import java.util.TimeZone;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The time a layer's data covers and the fields that hold it, as the service describes it in
 * "timeInfo".
 */
public class TimeInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private String startTimeField;
  private String endTimeField;
  private String trackIdField;
  private TimeExtent timeExtent;
  private double timeInterval;
  private String timeIntervalUnits;
  private TimeZone timeZone;
  private boolean respectsDaylightSaving;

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

      if ("startTimeField".equals(field)) {
        info.startTimeField = parser.getText();
      } else if ("endTimeField".equals(field)) {
        info.endTimeField = parser.getText();
      } else if ("trackIdField".equals(field)) {
        info.trackIdField = parser.getText();
      } else if ("timeExtent".equals(field)) {
        info.timeExtent = TimeExtent.fromJson(parser);
        if (info.timeExtent == null) {
          parser.skipChildren();
        }
      } else if ("timeInterval".equals(field)) {
        info.timeInterval = parser.getValueAsDouble();
      } else if ("timeIntervalUnits".equals(field)) {
        info.timeIntervalUnits = parser.getText();
      } else if ("timeReference".equals(field)) {
        if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
          while (parser.nextToken() != JsonToken.END_OBJECT) {
            String refField = parser.getCurrentName();
            parser.nextToken();
            if ("timeZone".equals(refField)) {
              info.timeZone = TimeZone.getTimeZone(parser.getText());
            } else if ("respectsDaylightSaving".equals(refField)) {
              info.respectsDaylightSaving = parser.getBooleanValue();
            } else {
              parser.skipChildren();
            }
          }
        } else {
          parser.skipChildren();
        }
      } else {
        parser.skipChildren();
      }
    }
    return info;
  }

  public String getStartTimeField() {
    return startTimeField;
  }

  public String getEndTimeField() {
    return endTimeField;
  }

  public String getTrackIdField() {
    return trackIdField;
  }

  public TimeExtent getTimeExtent() {
    return timeExtent;
  }

  public double getTimeInterval() {
    return timeInterval;
  }

  public String getTimeIntervalUnits() {
    return timeIntervalUnits;
  }

  public TimeZone getTimeZone() {
    return timeZone;
  }

  public boolean isRespectsDaylightSaving() {
    return respectsDaylightSaving;
  }

}

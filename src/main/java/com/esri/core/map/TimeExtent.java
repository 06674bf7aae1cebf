package com.esri.core.map;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A span of time from a start to an end, or one instant. Either end may be open (null). The
 * services take it as epoch milliseconds, "start,end", with "null" for an open end.
 */
public class TimeExtent implements Serializable {

  private static final long serialVersionUID = 1L;

  private Calendar start;
  private Calendar end;

  public TimeExtent(Calendar start, Calendar end) {
    this.start = start;
    this.end = end;
  }

  public boolean isInstant() {
    return start != null && end != null && start.getTimeInMillis() == end.getTimeInMillis();
  }

  /**
   * Reads the JSON form [start, end] of epoch milliseconds, null for an open end. The parser must
   * be on START_ARRAY, otherwise null is returned; it is left on END_ARRAY.
   */
  @SneakyThrows

  public static TimeExtent fromJson(JsonParser parser) {
    if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
      return null;
    }
    Calendar[] ends = new Calendar[2];
    int i = 0;
    while (parser.nextToken() != JsonToken.END_ARRAY) {
      if (i < 2 && parser.getCurrentToken() != JsonToken.VALUE_NULL) {
        ends[i] = toCalendar(parser.getLongValue());
      }
      i++;
    }
    return new TimeExtent(ends[0], ends[1]);
  }

  static Calendar toCalendar(long millis) {
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    calendar.setTimeInMillis(millis);
    return calendar;
  }

  /**
   * The JSON form, [start, end], that fromJson reads.
   */
  public String toJson() {
    return "[" + (start == null ? "null" : String.valueOf(start.getTimeInMillis())) + ","
        + (end == null ? "null" : String.valueOf(end.getTimeInMillis())) + "]";
  }

  /**
   * The form a request's "time" parameter takes: "start,end", or only "start" for an instant.
   */
  @Override
  public String toString() {
    if (isInstant()) {
      return String.valueOf(start.getTimeInMillis());
    }
    return (start == null ? "null" : String.valueOf(start.getTimeInMillis())) + ","
        + (end == null ? "null" : String.valueOf(end.getTimeInMillis()));
  }

}

/*
 * Converts several date representations to epoch milliseconds, and formats dates as ISO 8601 text
 * with a numeric zone offset.
 */
package com.esri.core.internal.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {

  // ISO 8601 date and time with numeric time zone offset
  public static final String ISO_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

  public static long toMillis(Object date) {
    // Long.MIN_VALUE is returned for null and for any unsupported type.
    long millis = Long.MIN_VALUE;
    if (date == null)
      millis = Long.MIN_VALUE;
    else if (date instanceof Date)
      millis = ((Date) date).getTime();
    else if (date instanceof Calendar)
      millis = ((Calendar) date).getTimeInMillis();
    else if (date instanceof String)
      millis = new Date((String) date).getTime();
    else if (date instanceof Long)
      millis = ((Long) date).longValue();
    return millis;
  }

  public static String toIsoString(Long millis) {
    if (millis != null)
      return toIsoString(new Date(millis));
    return null;
  }

  public static String toIsoString(Date date) {
    if (date != null)
      return new SimpleDateFormat(ISO_DATE_PATTERN, Locale.US).format(date);
    return null;
  }

}

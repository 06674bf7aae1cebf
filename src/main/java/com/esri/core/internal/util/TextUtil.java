/*
 * Null-or-empty string tests. Whitespace-only strings count as not empty.
 */
package com.esri.core.internal.util;

public final class TextUtil {

  private TextUtil() {}

  public static boolean isEmpty(String in) {
    return in == null || in.equals("");
  }

  public static boolean isNotEmpty(String in) {
    return !isEmpty(in);
  }

}

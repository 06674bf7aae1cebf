/*
 * Joins int, long and object arrays into separator-delimited strings, and tests arrays and strings
 * for null or emptiness. Each join checks isEmpty first, so a null or zero-length array yields an
 * empty string instead of failing inside the loop.
 */
package com.esri.core.internal.util;

import java.util.List;

public class ArrayUtils {

  public static final String join(int[] array, String separator) {
    if (isEmpty(array))
      return "";

    int lastIndex = array.length - 1;
    StringBuilder result = new StringBuilder();
    // The loop has no exit condition and stops right after appending the last element, so
    // separators fall only between elements: {1, 2, 3} with "," gives "1,2,3". A zero-length array
    // would fail at array[0], which is why the isEmpty check comes first.
    for (int i = 0;; i++) {
      result.append(array[i]);
      if (i == lastIndex)
        break;
      else
        result.append(separator);
    }

    return result.toString();
  }

  public static final String join(long[] array, String separator) {
    if (isEmpty(array))
      return "";

    int lastIndex = array.length - 1;
    StringBuilder result = new StringBuilder();
    for (int i = 0;; i++) {
      result.append(array[i]);
      if (i == lastIndex)
        break;
      else
        result.append(separator);
    }

    return result.toString();
  }

  public static final String join(Object[] array, String separator) {
    if (isEmpty(array))
      return "";

    int index = 0;
    StringBuilder result = new StringBuilder();
    for (Object o : array) {
      // Only the first element sees index 0, so no separator is added before it. Null elements
      // print as "null".
      result.append((index++ == 0) ? "" : separator);
      result.append(String.valueOf(o));
    }

    return result.toString();
  }

  public static final boolean isEmpty(Object[] array) {
    return ((array == null) || (array.length == 0));
  }

  public static final boolean isEmpty(int[] array) {
    return ((array == null) || (array.length == 0));
  }

  public static final boolean isEmpty(long[] array) {
    return ((array == null) || (array.length == 0));
  }

  public static final boolean isEmpty(double[] array) {
    return ((array == null) || (array.length == 0));
  }

  public static final boolean isBlank(String s) {
    // Strings made only of whitespace count as blank.
    return s == null || s.trim().length() <= 0;
  }

  public static final int[] toIntArray(List list) {
    // A null or empty list gives null, not an empty array.
    if (list == null || list.size() == 0)
      return null;

    int[] intArray = new int[list.size()];
    for (int i = 0; i < intArray.length; i++) {
      // Each element must be an Integer. Other types throw ClassCastException, and a null element
      // throws NullPointerException on unboxing.
      intArray[i] = (Integer) list.get(i);
    }
    return intArray;
  }

}

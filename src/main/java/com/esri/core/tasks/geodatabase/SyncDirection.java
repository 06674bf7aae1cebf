package com.esri.core.tasks.geodatabase;

/**
 * Value indicating the directions in which to synchronize the data.
 * The following are the valid values:
 * DOWNLOAD|UPLOAD|BIDIRECTIONAL|NONE
 **/
public enum SyncDirection {

  DOWNLOAD("download"),
  UPLOAD("upload"),
  BIDIRECTIONAL("bidirectional"),
  NONE("none");

  private String _value;

  private SyncDirection(String value) {
    _value = value;
  }

  public final String getValue() {
    return _value;
  }

  /**
   * Maps wire strings back to constants. Matching is case-sensitive, and unknown or null input
   * returns null instead of throwing.
   */
  public static SyncDirection fromString(String value) {
    if ("download".equals(value)) {
      return DOWNLOAD;
    }

    if ("upload".equals(value)) {
      return UPLOAD;
    }

    if ("bidirectional".equals(value)) {
      return BIDIRECTIONAL;
    }

    if ("none".equals(value)) {
      return NONE;
    }

    return null;
  }

  /**
   * Returns the wire value, so string concatenation gives "download" and not "DOWNLOAD".
   */
  @Override
  public final String toString() {
    return _value;
  }
}

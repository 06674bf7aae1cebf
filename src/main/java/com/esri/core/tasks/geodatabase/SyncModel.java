package com.esri.core.tasks.geodatabase;

/**
 * One of the possible models for synchronizing the database.
 * The following are the valid values: perReplica|perLayer
 **/
public enum SyncModel {

  /**
   * Wire values differ from the constant names: GEODATABASE is "perReplica" and LAYER is
   * "perLayer".
   */
  GEODATABASE("perReplica"), LAYER("perLayer");

  private String _value;

  private SyncModel(String value) {
    _value = value;
  }

  public final String getValue() {
    return _value;
  }

  /**
   * Case-sensitive, and unknown or null input returns null.
   */
  public static SyncModel fromString(String value) {
    if ("perReplica".equals(value)) {
      return GEODATABASE;
    }
    if ("perLayer".equals(value)) {
      return LAYER;
    }
    return null;
  }

  @Override
  public final String toString() {
    return this._value;
  }
}

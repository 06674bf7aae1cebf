package com.esri.android.map.popup;

import java.util.Map;

/**
 * The attributes part of a popup: tells which attributes the user changed.
 */
public interface AttributeView {

  /**
   * @return the changed attributes by field name, or null.
   */
  Map getUpdatedAttributes();

  boolean isAttributesUpdated();
}

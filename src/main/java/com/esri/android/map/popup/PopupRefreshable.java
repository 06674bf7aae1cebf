package com.esri.android.map.popup;

/**
 * A part of a popup that can rebuild itself from the popup's current data.
 */
public interface PopupRefreshable {

  void refresh();
}

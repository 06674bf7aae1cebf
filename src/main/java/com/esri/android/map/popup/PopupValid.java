package com.esri.android.map.popup;

/**
 * A part of a popup whose edits can be checked: valid when every required value is given.
 */
public interface PopupValid {

  boolean isValid();
}

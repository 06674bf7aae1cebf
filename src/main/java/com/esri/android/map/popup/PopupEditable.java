package com.esri.android.map.popup;

/**
 * A part of a popup that can switch between showing and editing.
 */
public interface PopupEditable {

  void setEditMode(boolean editMode);
}

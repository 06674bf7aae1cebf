package com.esri.android.map.popup;

import com.esri.core.map.Feature;

/**
 * A layer whose features can be shown in a Popup, and which tells whether a popup may edit,
 * delete or move the feature.
 */
public interface PopupLayer {

  boolean isPopupEditable(Feature feature);

  boolean isPopupDeletable(Feature feature);

  boolean isPopupAllowGeometryUpdate(Feature feature);
}

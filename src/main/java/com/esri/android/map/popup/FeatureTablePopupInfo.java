package com.esri.android.map.popup;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.table.FeatureTable;

/**
 * The popup info of a feature of a feature table: its attachments are read from the table.
 */
public class FeatureTablePopupInfo extends ArcGISPopupInfo {

  private final FeatureTable table;

  public FeatureTablePopupInfo(PopupInfo popupInfo, FeatureTable table) {
    super(popupInfo);
    this.table = table;
  }

  public FeatureTable getTable() {
    return table;
  }
}

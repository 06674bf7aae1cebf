package com.esri.core.map.popup;

/**
 * The value of a popup media item: an image or the fields of a chart.
 */
public abstract class PopupMediaValue {

  /**
   * The kind of media the value describes.
   */
  public static enum VALUE_TYPE {
    IMAGE, CHART
  }

  public abstract VALUE_TYPE getType();

}

package com.esri.android.map.popup;

import android.view.View;

/**
 * The parts of a popup and the style they are drawn with. Parts left null are built by the
 * popup with its default views.
 */
public class PopupLayoutInfo {

  private ArcGISPopupStyle style;
  private View titleView;
  private View attributesView;
  private View mediaView;
  private View attachmentsView;

  public ArcGISPopupStyle getStyle() {
    return style;
  }

  public void setStyle(ArcGISPopupStyle style) {
    this.style = style;
  }

  public View getTitleView() {
    return titleView;
  }

  public void setTitleView(View titleView) {
    this.titleView = titleView;
  }

  public View getAttributesView() {
    return attributesView;
  }

  public void setAttributesView(View attributesView) {
    this.attributesView = attributesView;
  }

  public View getMediaView() {
    return mediaView;
  }

  public void setMediaView(View mediaView) {
    this.mediaView = mediaView;
  }

  public View getAttachmentsView() {
    return attachmentsView;
  }

  public void setAttachmentsView(View attachmentsView) {
    this.attachmentsView = attachmentsView;
  }
}

package com.esri.android.map.ogc.kml;

/**
 * 定义KmlLayer指定的事件
 */
enum KmlLayer$Event {

  /**
   * 在节点被刷新后触发该事件。
   */
  END_NODE_AUTO_REFRESH("node_auto_refreshed"),
    
  /**
   *  该事件在刷新节点时触发。
   */
  BEGIN_NODE_AUTO_REFRESH("begin_node_auto_refresh");
    
  private String value;

  KmlLayer$Event(String event) {
    this.value = event;
  }

  /**
   * Returns the string dispatchNodeRefresh matches incoming events against; changing it breaks
   * that match.
   */
  @Override
  public final String toString() {
    return value;
  }
}

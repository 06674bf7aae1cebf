package com.esri.core.map;

/**
 * A layer source that is a layer of the map service itself, by its id:
 * {"type":"mapLayer","mapLayerId":N}.
 */
public class LayerMapSource extends LayerSource {

  private int layerId;

  public LayerMapSource(int layerId) {
    this.layerId = layerId;
    setLayerType(LayerType.MAPLAYER);
  }

  public int getLayerId() {
    return layerId;
  }

  public void setLayerId(int layerId) {
    this.layerId = layerId;
  }

  @Override
  public String toJson() {
    return "{\"type\":\"" + LayerType.MAPLAYER + "\",\"mapLayerId\":" + layerId + "}";
  }

}

package com.esri.core.map;

/**
 * A layer source that is data registered with the map service rather than one of its layers:
 * {"type":"dataLayer"}.
 */
public class LayerDataSource extends LayerSource {

  public LayerDataSource() {
    setLayerType(LayerType.DATALAYER);
  }

  @Override
  public String toJson() {
    return "{\"type\":\"" + getType() + "\"}";
  }

}

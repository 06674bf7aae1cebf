package com.esri.core.map;

/**
 * A per-layer setting of a map service request, keyed by the layer's id.
 */
public interface LayerInfoItem {

  public int getId();

  public void setId(int id);

  public String toJson();

}

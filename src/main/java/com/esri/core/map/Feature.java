package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.Symbol;

import java.util.Map;

/**
 * A geographic feature: an id, a geometry in a spatial reference, attributes and a symbol.
 */
public interface Feature {

  /**
   * Returns the value of the named attribute, or null when the feature has no such attribute.
   */
  public Object getAttributeValue(String attributeName);

  /**
   * Returns the attributes keyed by field name.
   */
  public Map<String, Object> getAttributes();

  public Geometry getGeometry();

  /**
   * Returns the id of the feature, unique within its layer or table.
   */
  public long getId();

  public SpatialReference getSpatialReference();

  public Symbol getSymbol();

}

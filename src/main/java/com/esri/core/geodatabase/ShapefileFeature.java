/*
 * Holds one read-only shapefile feature: an id, a geometry and an attribute map, plus a reference
 * back to its table. The package-level constructor is used when the table reads rows. The public
 * constructors set the id to -1 and then check the attributes and geometry against the table
 * schema through validate, throwing TableException on a mismatch. Attributes live in a
 * synchronized, insertion-ordered map and are handed out only as copies.
 */
package com.esri.core.geodatabase;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;
import com.esri.core.map.Field;
import com.esri.core.symbol.Symbol;
import com.esri.core.table.TableException;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ShapefileFeature implements Feature {

  /**
   * Insertion-ordered map wrapped for synchronized access; setAttributes fills or clears it in
   * place rather than replacing it.
   */
  private Map attributes = Collections.synchronizedMap(new LinkedHashMap());

  private ShapefileFeatureTable table;
  private long id;
  private com.esri.core.geometry.Geometry geometry;

  ShapefileFeature(long id, Map attributes, Geometry geometry, ShapefileFeatureTable table) {
    this.id = id;
    // The incoming map is first copied into a HashMap, so the stored key order follows that
    // HashMap's iteration rather than the caller's order.
    if (attributes != null) {
      Map attrs = new HashMap();
      for (Object key : attributes.keySet()) {
        attrs.put(key, attributes.get(key));
        setAttributes(attrs);
      }
    } else {
      setAttributes(attributes);
    }
    setGeometry(geometry);
    this.table = table;
  }

  public ShapefileFeature(Map attributes, ShapefileFeatureTable table) throws TableException {
    this(-1, attributes, null, table);
    // Here geometry is the field, which this(...) has just set to null, so only the attribute
    // names are checked.
    validate(attributes, geometry, table);
  }

  public ShapefileFeature(Map attributes, Geometry geometry, ShapefileFeatureTable table) throws TableException {
    this(-1, attributes, geometry, table);
    validate(attributes, geometry, table);
  }

  private void setGeometry(Geometry geometry) {
    this.geometry = geometry;
  }

  private void setAttributes(Map aAttributes) {
    // A null or empty map clears the stored attributes; otherwise the entries are added on top of
    // what is already stored.
    if (aAttributes != null && aAttributes.size() > 0) {
      this.attributes.putAll(aAttributes);
    } else {
      this.attributes.clear();
    }
  }

  /**
   * Each attribute key must name a table field, which the table matches ignoring case. A non-null
   * geometry must have exactly the table's geometry type, so a POINT geometry given to a POLYLINE
   * table throws TableException.
   */
  void validate(Map attributes, Geometry geometry, ShapefileFeatureTable table) throws TableException {
    if (attributes != null) {
      for (Object key : attributes.keySet()) {
        Field field = table.getField((String) key);
        if (field == null) {
          throw new TableException(key + " not found in schema.");
        }
      }
    }
    if (geometry != null) {
      Geometry.Type gt = geometry.getType();
      Geometry.Type tableGt = table.getGeometryType();
      if (gt != tableGt) {
        throw new TableException("Geometry type of " + gt + " does not match table geometry type of " + tableGt + ".");
      }
    }
  }

  @Override
  public Object getAttributeValue(String field) {
    if (attributes == null) {
      return null;
    }
    return attributes.get(field);
  }

  @Override
  public Map getAttributes() {
    if (attributes == null) {
      return null;
    }
    // Returns a fresh copy, so callers cannot change the feature's stored attributes.
    return new LinkedHashMap(attributes);
  }

  @Override
  public Geometry getGeometry() {
    return geometry;
  }

  @Override
  public long getId() {
    return id;
  }

  @Override
  public SpatialReference getSpatialReference() {
    // Returns null; the feature keeps no spatial reference, even when
    // ShapefileFeatureTable.getFeature projected its geometry.
    return null;
  }

  @Override
  public Symbol getSymbol() {
    return null;
  }

  @Override
  public String toString() {
    return "ShapefileFeature [geometry=" + geometry + ", attributes=" + attributes + ", table=" + table + ", oid=" + id
        + "]";
  }
}

package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.symbol.Symbol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers that build graphics and feature sets, among them from the features a native feature
 * layer holds.
 */
public final class FeatureUtil {

  private FeatureUtil() {
  }

  /**
   * A graphic that a layer holds under the given uid.
   */
  public static Graphic newGraphic(int uid, Geometry geometry, Symbol symbol,
      Map<String, Object> attributes, int drawOrder) {
    return new Graphic(uid, geometry, symbol, attributes, drawOrder);
  }

  /**
   * The feature set's graphics keyed by their object id (the named attribute, as an Integer), in
   * the set's order. Graphics without a numeric object id are left out.
   */
  public static Map<Integer, Graphic> getGraphicMap(FeatureSet featureSet, String objectIdField) {
    Map<Integer, Graphic> map = new LinkedHashMap<Integer, Graphic>();
    if (featureSet == null || featureSet.getGraphics() == null || objectIdField == null) {
      return map;
    }
    for (Graphic graphic : featureSet.getGraphics()) {
      Object oid = graphic.getAttributeValue(objectIdField);
      if (oid instanceof Number) {
        map.put(Integer.valueOf(((Number) oid).intValue()), graphic);
      }
    }
    return map;
  }

  /**
   * A feature set of the features with the given local (graphic) ids in the native feature layer
   * nativeHandle: each with its geometry and the out fields' attributes (all fields for null or
   * "*"). Ids the layer does not hold are left out.
   */
  public static FeatureSet extractFeatureSetWithLocalId(long nativeHandle, Field[] fields, int[] ids,
      String[] outFields) {
    FeatureSet featureSet = new FeatureSet();
    int[] fieldIds = JsonUtils.filterFieldsArrayToIds(outFields, fields);
    List<Field> outFieldList = new ArrayList<Field>();
    for (int fieldId : fieldIds) {
      outFieldList.add(fields[fieldId]);
    }
    featureSet.setFields(outFieldList);

    List<Graphic> graphics = new ArrayList<Graphic>();
    for (int id : ids) {
      String attributesJson = nativeGetFeatureAttributes(nativeHandle, id, fieldIds);
      String geometryJson = nativeGetFeatureGeometry(nativeHandle, id);
      if (attributesJson == null && geometryJson == null) {
        continue;
      }
      Map<String, Object> attributes = JsonUtils.parseTypedJsonMap(attributesJson);
      Geometry geometry = null;
      if (geometryJson != null) {
        MapGeometry mapGeometry = JsonUtils.readMapGeometry(JsonUtils.createParserFromString(geometryJson));
        if (mapGeometry != null) {
          geometry = mapGeometry.getGeometry();
          if (featureSet.getSpatialReference() == null) {
            featureSet.setSpatialReference(mapGeometry.getSpatialReference());
          }
        }
      }
      Graphic graphic = new Graphic(id, geometry, null, attributes, 0);
      graphic.setSpatialReference(featureSet.getSpatialReference());
      graphics.add(graphic);
    }
    featureSet.setGraphics(graphics.toArray(new Graphic[graphics.size()]));
    return featureSet;
  }

  /**
   * The attributes of the feature id, the given fields only, as a typed JSON array
   * ([{"n":name,"v":value,"t":type}...]); null when the layer does not hold the feature.
   */
  static native String nativeGetFeatureAttributes(long nativeHandle, int id, int[] fieldIds);

  /**
   * The geometry of the feature id as geometry JSON with its spatial reference; null when it has
   * none.
   */
  static native String nativeGetFeatureGeometry(long nativeHandle, int id);

}

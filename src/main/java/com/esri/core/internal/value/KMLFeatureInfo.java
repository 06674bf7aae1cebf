package com.esri.core.internal.value;

import com.esri.core.internal.util.JsonUtils;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One feature of a KML document as the KML service lists it: its id, its kind, its name and
 * whether it is visible. {"id":..,"type":..,"name":..,"visibility":..}; the type is a KML element
 * name (Point, LineString, Polygon, Folder, GroundOverlay, NetworkLink...) with or without the
 * service's "esriKML" prefix.
 */
public class KMLFeatureInfo {

  /**
   * The kinds of KML features.
   */
  public enum Type {
    POINT, LINE, POLYGON, FOLDER, GROUND_OVERLAY, SCREEN_OVERLAY, NETWORK_LINK, UNKNOWN;

    /**
     * The kind a type name stands for; UNKNOWN for a name of no listed kind.
     */
    public static Type fromString(String name) {
      String type = name == null ? "" : name.replaceFirst("^esriKML", "").toLowerCase();
      if (type.equals("point") || type.equals("multipoint")) {
        return POINT;
      } else if (type.equals("line") || type.equals("linestring") || type.equals("linearring")
          || type.equals("polyline")) {
        return LINE;
      } else if (type.equals("polygon")) {
        return POLYGON;
      } else if (type.equals("folder") || type.equals("document")) {
        return FOLDER;
      } else if (type.equals("groundoverlay")) {
        return GROUND_OVERLAY;
      } else if (type.equals("screenoverlay")) {
        return SCREEN_OVERLAY;
      } else if (type.equals("networklink")) {
        return NETWORK_LINK;
      }
      return UNKNOWN;
    }
  }

  int id = -1;
  Type type = Type.UNKNOWN;
  String name;
  boolean visible = true;

  /**
   * The parser must be on START_OBJECT (or just before it), otherwise null is returned; it is
   * left on the matching END_OBJECT.
   */
  @SneakyThrows
  public static KMLFeatureInfo fromJson(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    KMLFeatureInfo info = new KMLFeatureInfo();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String field = parser.getCurrentName();
      parser.nextToken();
      if (!readMember(info, field, parser)) {
        parser.skipChildren();
      }
    }
    return info;
  }

  /**
   * Reads a member every KML item has (id, type, name, visibility); false for any other member,
   * which the parser is then still on.
   */
  static boolean readMember(KMLFeatureInfo info, String field, JsonParser parser) throws java.io.IOException {
    if ("id".equals(field)) {
      info.id = parser.getValueAsInt();
    } else if ("type".equals(field)) {
      info.type = Type.fromString(parser.getText());
    } else if ("name".equals(field)) {
      info.name = parser.getText();
    } else if ("visibility".equals(field) || "visible".equals(field)) {
      info.visible = readVisibility(parser);
    } else {
      return false;
    }
    return true;
  }

  /**
   * KML writes visibility as 1 or 0; JSON may give true or false.
   */
  static boolean readVisibility(JsonParser parser) throws java.io.IOException {
    JsonToken token = parser.getCurrentToken();
    if (token == JsonToken.VALUE_TRUE || token == JsonToken.VALUE_FALSE) {
      return parser.getBooleanValue();
    }
    return parser.getValueAsInt() != 0;
  }

  public int getId() {
    return id;
  }

  public Type getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  @Override
  public String toString() {
    return "KMLFeatureInfo [id=" + id + ", type=" + type + ", name=" + name + ", visible=" + visible + "]";
  }

}

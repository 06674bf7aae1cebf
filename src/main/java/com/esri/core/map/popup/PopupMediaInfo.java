/*
 * Reads one popup media object from JSON into a title, caption, media type and value, and compares
 * such infos by those four fields. fromJson walks the object's fields once and holds the image and
 * chart entries of "value" in locals. Once the object is closed, it builds a PopupImageMediaValue
 * or a PopupChartMediaValue to match the type it read. MEDIA_TYPE.fromString turns the JSON's type
 * text into a constant.
 */
package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * An image or chart shown in a popup: {"title":..,"caption":..,"type":"image"|"piechart"|
 * "barchart"|"columnchart"|"linechart","value":{..}}. An image's value holds "sourceURL" and
 * "linkURL"; a chart's the "fields" it plots and a "normalizeField".
 */
public class PopupMediaInfo {

  /**
   * The kind of media; the JSON names it in lower case.
   */
  public static enum MEDIA_TYPE {
    IMAGE, PIECHART, BARCHART, COLUMNCHART, LINECHART;

    /**
     * Matches constant names without regard to case, so "PieChart" and "piechart" both give
     * PIECHART; any other text, including null, gives null because equalsIgnoreCase(null) is
     * false.
     */
    public static MEDIA_TYPE fromString(String value) {
      for (MEDIA_TYPE type : values()) {
        if (type.name().equalsIgnoreCase(value)) {
          return type;
        }
      }
      return null;
    }
  }

  String title;
  String caption;
  MEDIA_TYPE type;
  PopupMediaValue value;

  /**
   * Reads one media info. The parser must be on START_OBJECT, otherwise null is returned; it is
   * left on the matching END_OBJECT. The value is read after the whole object, so "type" may come
   * after "value".
   */
  @SneakyThrows
  public static PopupMediaInfo fromJson(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    PopupMediaInfo info = new PopupMediaInfo();
    // These hold the value's entries until the type is known; entries of both the image and the
    // chart kind are kept whatever the type, and only those that fit the type are used below.
    String sourceURL = null;
    String linkURL = null;
    List<String> fields = null;
    String normalizeField = null;
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String name = parser.getCurrentName();
      parser.nextToken();

      if ("title".equals(name)) {
        info.title = parser.getText();
      } else if ("caption".equals(name)) {
        info.caption = parser.getText();
      } else if ("type".equals(name)) {
        info.type = MEDIA_TYPE.fromString(parser.getText());
      } else if ("value".equals(name) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
        while (parser.nextToken() != JsonToken.END_OBJECT) {
          String valueName = parser.getCurrentName();
          JsonToken token = parser.nextToken();
          if ("sourceURL".equals(valueName)) {
            sourceURL = token == JsonToken.VALUE_NULL ? null : parser.getText();
          } else if ("linkURL".equals(valueName)) {
            linkURL = token == JsonToken.VALUE_NULL ? null : parser.getText();
          } else if ("normalizeField".equals(valueName)) {
            normalizeField = token == JsonToken.VALUE_NULL ? null : parser.getText();
          } else if ("fields".equals(valueName) && token == JsonToken.START_ARRAY) {
            fields = new ArrayList<String>();
            while (parser.nextToken() != JsonToken.END_ARRAY) {
              fields.add(parser.getText());
            }
          } else {
            // skipChildren moves past a nested object or array so the loop resumes at the next
            // field name; on a scalar it leaves the parser where it is.
            parser.skipChildren();
          }
        }
      } else {
        parser.skipChildren();
      }
    }

    // An absent or unrecognized type leaves value null, so getValue can return null even for a
    // parsed object.
    if (info.type == MEDIA_TYPE.IMAGE) {
      PopupImageMediaValue image = new PopupImageMediaValue();
      image.sourceURL = sourceURL;
      image.linkURL = linkURL;
      info.value = image;
    } else if (info.type != null) {
      PopupChartMediaValue chart = new PopupChartMediaValue();
      // A missing "fields" stays null rather than becoming an empty array; an empty JSON array
      // gives a zero-length array.
      chart.fields = fields == null ? null : fields.toArray(new String[fields.size()]);
      chart.normalizeField = normalizeField;
      info.value = chart;
    }
    return info;
  }

  public String getTitle() {
    return title;
  }

  public String getCaption() {
    return caption;
  }

  public MEDIA_TYPE getType() {
    return type;
  }

  public PopupMediaValue getValue() {
    return value;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    PopupMediaInfo other = (PopupMediaInfo) obj;
    // The value compares through its own class's equals, so two infos with separately parsed
    // values are equal only if that class compares by content.
    return equal(title, other.title) && equal(caption, other.caption) && type == other.type
        && equal(value, other.value);
  }

  private static boolean equal(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public int hashCode() {
    // Combines the same four fields that equals compares, each null counted as 0, so infos that
    // are equal get equal hash codes.
    int result = 1;
    result = 31 * result + (title == null ? 0 : title.hashCode());
    result = 31 * result + (caption == null ? 0 : caption.hashCode());
    result = 31 * result + (type == null ? 0 : type.hashCode());
    result = 31 * result + (value == null ? 0 : value.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "PopupMediaInfo [title=" + title + ", caption=" + caption + ", type=" + type + ", value="
        + value + "]";
  }

}

package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * What a popup shows for a feature: a title and description (which may hold {field} tokens), the
 * fields and how each is shown, media, whether attachments are shown, and the scales it applies
 * at. JSON: {"title":..,"description":..,"fieldInfos":[..],"mediaInfos":[..],
 * "showAttachments":..}.
 */
public class PopupInfo {

  String title;
  String description;
  LinkedHashMap<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
  List<PopupMediaInfo> mediaInfos = new ArrayList<PopupMediaInfo>();
  boolean showAttachments;
  double minScale;
  double maxScale;

  public PopupInfo() {
  }

  /**
   * A copy of the given popup info (an empty one when it is null); field and media infos are
   * shared with it.
   */
  public PopupInfo(PopupInfo other) {
    if (other != null) {
      this.title = other.title;
      this.description = other.description;
      this.fieldInfos.putAll(other.fieldInfos);
      this.mediaInfos.addAll(other.mediaInfos);
      this.showAttachments = other.showAttachments;
      this.minScale = other.minScale;
      this.maxScale = other.maxScale;
    }
  }

  /**
   * Reads a popup info. The parser must be on START_OBJECT, otherwise null is returned; it is left
   * on the matching END_OBJECT. Field infos are keyed by field name.
   */
  @SneakyThrows
  public static PopupInfo fromJson(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    PopupInfo info = new PopupInfo();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String name = parser.getCurrentName();
      JsonToken token = parser.nextToken();

      if ("title".equals(name)) {
        info.title = token == JsonToken.VALUE_NULL ? null : parser.getText();
      } else if ("description".equals(name)) {
        info.description = token == JsonToken.VALUE_NULL ? null : parser.getText();
      } else if ("showAttachments".equals(name)) {
        info.showAttachments = parser.getValueAsBoolean();
      } else if ("fieldInfos".equals(name) && token == JsonToken.START_ARRAY) {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          PopupFieldInfo fieldInfo = PopupFieldInfo.fromJson(parser);
          info.fieldInfos.put(fieldInfo.getFieldName(), fieldInfo);
        }
      } else if ("mediaInfos".equals(name) && token == JsonToken.START_ARRAY) {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          PopupMediaInfo mediaInfo = PopupMediaInfo.fromJson(parser);
          if (mediaInfo != null) {
            info.mediaInfos.add(mediaInfo);
          }
        }
      } else {
        parser.skipChildren();
      }
    }
    return info;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  /**
   * The field infos keyed by field name, in the popup's order.
   */
  public Map<String, PopupFieldInfo> getFieldInfos() {
    return fieldInfos;
  }

  public void setFieldInfos(Map<String, PopupFieldInfo> fieldInfos) {
    this.fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
    if (fieldInfos != null) {
      this.fieldInfos.putAll(fieldInfos);
    }
  }

  /**
   * The field info of the named field, or null when the popup has none for it.
   */
  public PopupFieldInfo getFieldInfo(String fieldName) {
    return fieldInfos.get(fieldName);
  }

  public PopupMediaInfo[] getMediaInfos() {
    return mediaInfos.toArray(new PopupMediaInfo[mediaInfos.size()]);
  }

  public boolean isShowAttachments() {
    return showAttachments;
  }

  public void setMinScale(double minScale) {
    this.minScale = minScale;
  }

  public void setMaxScale(double maxScale) {
    this.maxScale = maxScale;
  }

  @Override
  public String toString() {
    return "PopupInfo [title=" + title + ", description=" + description + ", fieldInfos="
        + fieldInfos.values() + ", mediaInfos=" + mediaInfos + ", showAttachments=" + showAttachments
        + "]";
  }

}

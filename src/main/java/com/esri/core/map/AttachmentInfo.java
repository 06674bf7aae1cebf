/*
 * Reads and holds what a service says about one file attached to a feature. fromJson walks the
 * object's members one by one and keeps four of them: id, name, content type and size. The getters
 * only return what was read. Equality and hashing go by id and name alone.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.Serializable;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A file attached to a feature: its id, name, content type and size in bytes.
 */
public class AttachmentInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Stays -1 when the JSON has no "id" member. size has no such marker and stays 0.
   */
  private long id = -1;
  private String name;
  private String contentType;
  private long size;

  AttachmentInfo() {
  }

  /**
   * Reads {"id":..,"name":..,"contentType":..,"size":..,"globalId":..,"parentGlobalId":..}. The
   * parser must be on START_OBJECT, otherwise null is returned; it is left on the matching
   * END_OBJECT.
   */
  @SneakyThrows
  public static AttachmentInfo fromJson(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    AttachmentInfo info = new AttachmentInfo();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String field = parser.getCurrentName();
      // Moves from the member name to its value. The branches below then read that value, or
      // skipChildren passes over it whole when it is an object or array.
      parser.nextToken();

      if ("id".equals(field)) {
        info.id = parser.getValueAsLong();
      } else if ("name".equals(field)) {
        info.name = parser.getText();
      } else if ("contentType".equals(field)) {
        info.contentType = parser.getText();
      } else if ("size".equals(field)) {
        info.size = parser.getValueAsLong();
      } else {
        parser.skipChildren();
      }
    }
    return info;
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getContentType() {
    return contentType;
  }

  public long getSize() {
    return size;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof AttachmentInfo)) {
      return false;
    }
    AttachmentInfo other = (AttachmentInfo) obj;
    // contentType and size play no part here. Two infos with the same id and name are equal even
    // when their sizes differ.
    return id == other.id && (name == null ? other.name == null : name.equals(other.name));
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit id into an int and mixes in the name's hash. This uses the same two fields
    // as equals. Example: id 5 with a null name gives 31 * 5 + 0 = 155.
    return 31 * (int) (id ^ (id >>> 32)) + (name == null ? 0 : name.hashCode());
  }

  @Override
  public String toString() {
    return "AttachmentInfo [id=" + id + ", name=" + name + ", contentType=" + contentType + ", size="
        + size + "]";
  }

}

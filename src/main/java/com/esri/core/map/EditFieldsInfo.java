package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.Serializable;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The fields in which a layer records who created and last edited each feature, and when; and the
 * realm its user names carry.
 */
public class EditFieldsInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private String creationDateField;
  private String creatorField;
  private String editDateField;
  private String editorField;
  private String realm;

  /**
   * Reads "editFieldsInfo". The parser must be on START_OBJECT, otherwise null is returned; it is
   * left on the matching END_OBJECT.
   */
  @SneakyThrows
  public static EditFieldsInfo fromJson(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    EditFieldsInfo info = new EditFieldsInfo();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String field = parser.getCurrentName();
      parser.nextToken();

      String value = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getText();
      if ("creationDateField".equals(field)) {
        info.creationDateField = value;
      } else if ("creatorField".equals(field)) {
        info.creatorField = value;
      } else if ("editDateField".equals(field)) {
        info.editDateField = value;
      } else if ("editorField".equals(field)) {
        info.editorField = value;
      } else if ("realm".equals(field)) {
        info.realm = value;
      } else {
        parser.skipChildren();
      }
    }
    return info;
  }

  public String getCreationDateField() {
    return creationDateField;
  }

  public String getCreatorField() {
    return creatorField;
  }

  public String getEditDateField() {
    return editDateField;
  }

  public String getEditorField() {
    return editorField;
  }

  public String getRealm() {
    return realm;
  }

}

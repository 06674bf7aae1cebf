package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.Serializable;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Whether users other than a feature's creator may update or delete it.
 */
public class OwnershipBasedAccessControlForFeatures implements Serializable {

  private static final long serialVersionUID = 1L;

  private boolean allowOthersToUpdate = true;
  private boolean allowOthersToDelete = true;

  /**
   * Reads "ownershipBasedAccessControlForFeatures". The parser must be on START_OBJECT, otherwise
   * null is returned; it is left on the matching END_OBJECT.
   */
  @SneakyThrows
  public static OwnershipBasedAccessControlForFeatures fromJson(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    OwnershipBasedAccessControlForFeatures control = new OwnershipBasedAccessControlForFeatures();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String field = parser.getCurrentName();
      parser.nextToken();

      if ("allowOthersToUpdate".equals(field)) {
        control.allowOthersToUpdate = parser.getValueAsBoolean();
      } else if ("allowOthersToDelete".equals(field)) {
        control.allowOthersToDelete = parser.getValueAsBoolean();
      } else {
        parser.skipChildren();
      }
    }
    return control;
  }

  public boolean isAllowOthersToUpdate() {
    return allowOthersToUpdate;
  }

  public boolean isAllowOthersToDelete() {
    return allowOthersToDelete;
  }

}

package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * A query a web map offers among its tasks ("queryTasks"): a name and description, the layer
 * url it runs against, its where clause, the fields it returns and whether it is shown.
 */
public class WebMapQuery {

  /**
   * Reads one query from its JSON object; anything but an object gives null. The parser is left
   * on the object's last token.
   */
  @SneakyThrows
  public static WebMapQuery fromJson(JsonParser parser) {
    JsonNode node = JsonUtils.readTree(parser);
    if (node == null || !node.isObject()) {
      return null;
    }
    return new WebMapQuery();
  }

}

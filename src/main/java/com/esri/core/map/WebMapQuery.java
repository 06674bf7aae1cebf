package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * A query a web map offers among its tasks ("queryTasks"): a name and description, the layer
 * url it runs against, its where clause, the fields it returns and whether it is shown.
 */
public class WebMapQuery {

  private String name;
  private String description;
  private String url;
  private String where;
  private List<String> outFields = new ArrayList<String>();
  private boolean visible = true;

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
    WebMapQuery query = new WebMapQuery();
    query.name = JsonUtils.getStringOrNull(node, "name");
    query.description = JsonUtils.getStringOrNull(node, "description");
    query.url = JsonUtils.getStringOrNull(node, "url");
    query.where = JsonUtils.getStringOrNull(node, "where");
    JsonNode visibleNode = node.get("visible");
    if (visibleNode != null && visibleNode.isBoolean()) {
      query.visible = visibleNode.getBooleanValue();
    }
    JsonNode fields = node.get("outFields");
    if (fields != null && fields.isArray()) {
      Iterator<JsonNode> it = fields.getElements();
      while (it.hasNext()) {
        query.outFields.add(it.next().getValueAsText());
      }
    } else if (fields != null && fields.isTextual()) {
      for (String field : fields.getTextValue().split(",")) {
        query.outFields.add(field.trim());
      }
    }
    return query;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getUrl() {
    return url;
  }

  public String getWhere() {
    return where;
  }

  public String[] getOutFields() {
    return outFields.toArray(new String[outFields.size()]);
  }

  public boolean isVisible() {
    return visible;
  }

}

package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A subtype of a layer's features: its id, name, the domains its fields take and its templates.
 */
public class FeatureType {

  private String id;
  private String name;
  private Map<String, Domain> domains = new LinkedHashMap<String, Domain>();
  private List<FeatureTemplate> templates = new ArrayList<FeatureTemplate>();

  FeatureType() {
  }

  public FeatureType(String id, String name, List<FeatureTemplate> templates) {
    this.id = id;
    this.name = name;
    if (templates != null) {
      this.templates.addAll(templates);
    }
  }

  /**
   * Reads a feature type from its JSON object, {"id":..,"name":..,"domains":{field:{..}},
   * "templates":[..]}. The parser must be on START_OBJECT, otherwise null is returned; it is left
   * on the matching END_OBJECT. A numeric id is kept as its text.
   */
  @SneakyThrows

  public static FeatureType fromJson(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    FeatureType type = new FeatureType();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String field = parser.getCurrentName();
      parser.nextToken();

      if ("id".equals(field)) {
        type.id = parser.getText();
      } else if ("name".equals(field)) {
        type.name = parser.getText();
      } else if ("domains".equals(field)) {
        if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
          while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            Domain domain = Domain.fromJson(parser);
            if (domain != null) {
              type.domains.put(fieldName, domain);
            }
          }
        } else {
          parser.skipChildren();
        }
      } else if ("templates".equals(field)) {
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            FeatureTemplate template = FeatureTemplate.fromJson(parser);
            if (template != null) {
              type.templates.add(template);
            }
          }
        } else {
          parser.skipChildren();
        }
      } else {
        parser.skipChildren();
      }
    }
    return type;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * The domains of this type's fields, keyed by field name.
   */
  public Map<String, Domain> getDomains() {
    return domains;
  }

  public FeatureTemplate[] getTemplates() {
    return templates.toArray(new FeatureTemplate[templates.size()]);
  }

  @Override
  public String toString() {
    return "FeatureType [id=" + id + ", name=" + name + ", domains=" + domains + ", templates="
        + templates + "]";
  }

}

package com.esri.core.internal.value;

import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A KML folder as the KML service lists it: its id, name, description, visibility and the
 * features it holds. {"id":..,"name":..,"description":..,"visibility":..,"featureInfos":[..]}.
 */
public class KmlFolder extends KMLFeatureInfo {

  private List<KMLFeatureInfo> features = new ArrayList<KMLFeatureInfo>();

  public KmlFolder() {
    type = Type.FOLDER;
  }

  /**
   * The parser must be on START_OBJECT (or just before it), otherwise null is returned; it is
   * left on the matching END_OBJECT.
   */
  @SneakyThrows
  public static KmlFolder fromJson(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    KmlFolder folder = new KmlFolder();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String field = parser.getCurrentName();
      JsonToken token = parser.nextToken();
      if ("type".equals(field)) {
        parser.skipChildren();
      } else if (readMember(folder, field, parser)) {
        continue;
      } else if (("featureInfos".equals(field) || "features".equals(field))
          && token == JsonToken.START_ARRAY) {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          KMLFeatureInfo feature = KMLFeatureInfo.fromJson(parser);
          if (feature != null) {
            folder.features.add(feature);
          }
        }
      } else {
        parser.skipChildren();
      }
    }
    return folder;
  }

  /**
   * The features the folder holds, in document order.
   */
  public List<KMLFeatureInfo> getFeatures() {
    return features;
  }

}

package com.esri.core.internal.value;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A KML ground overlay as the KML service lists it: an image (its href) laid over an extent.
 * {"id":..,"name":..,"description":..,"visibility":..,"href":..,"extent":{xmin..,
 * "spatialReference":{..}}}.
 */
public class GroundOverlayInfo extends KMLFeatureInfo {

  private String description;
  private String href;
  private Envelope extent;
  private SpatialReference spatialReference;

  public GroundOverlayInfo() {
    type = Type.GROUND_OVERLAY;
  }

  /**
   * The parser must be on START_OBJECT (or just before it), otherwise null is returned; it is
   * left on the matching END_OBJECT.
   */
  @SneakyThrows
  public static GroundOverlayInfo fromJson(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    GroundOverlayInfo overlay = new GroundOverlayInfo();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String field = parser.getCurrentName();
      JsonToken token = parser.nextToken();
      if ("type".equals(field)) {
        parser.skipChildren();
      } else if (readMember(overlay, field, parser)) {
        continue;
      } else if ("description".equals(field)) {
        overlay.description = token == JsonToken.VALUE_NULL ? null : parser.getText();
      } else if ("href".equals(field) || "imageUrl".equals(field)) {
        overlay.href = token == JsonToken.VALUE_NULL ? null : parser.getText();
      } else if ("extent".equals(field) && token == JsonToken.START_OBJECT) {
        MapGeometry mapGeometry = GeometryEngine.jsonToGeometry(parser);
        if (mapGeometry != null && mapGeometry.getGeometry() instanceof Envelope) {
          overlay.extent = (Envelope) mapGeometry.getGeometry();
          overlay.spatialReference = mapGeometry.getSpatialReference();
        }
      } else {
        parser.skipChildren();
      }
    }
    return overlay;
  }

  public String getDescription() {
    return description;
  }

  /**
   * The url of the overlay's image.
   */
  public String getHref() {
    return href;
  }

  public Envelope getExtent() {
    return extent;
  }

  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

}

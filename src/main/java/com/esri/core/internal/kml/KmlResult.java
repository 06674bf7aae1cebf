/*
 * Reads a KML conversion reply from a streaming Jackson parser into a result holder. parse walks
 * the top-level object and hands each known field to its own reader, skipping the rest. Feature
 * collections go through parseFeatureCollection and then parseLayer, which build feature layers
 * and record each graphic under its layer's geometry type. The optional listener is called as each
 * layer, ground overlay and network link is created, while parsing is still under way. parse
 * returns null when JsonUtils.isStartObject rejects the parser's position.
 */
package com.esri.core.internal.kml;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.value.KMLFeatureInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

public class KmlResult  {

  /**
   * Each list stays null when its field is missing from the reply, and the getters then return
   * null.
   */
  List featureInfos = null;
  List folders = null;
  List networkLinks = null;
  List groundOverlays = null;

  String kmlVersion = null;
  SpatialReference spatialReference;
  Envelope extent;
  /**
   * Maps each geometry type to a map from a feature's "id" attribute to the value addGraphic
   * returned for it. This map itself is never null.
   */
  Map featureCollections = new HashMap();// geometryType -> Map id ->
                                         // graphic

  KmlResult() {
  }

  @SuppressWarnings("unchecked")
  public static KmlResult parse(JsonParser jp, CallbackListener listener)
          throws IOException {
    if (!JsonUtils.isStartObject(jp)) {
      return null;
    }

    KmlResult result = new KmlResult();

    // Every pass reads a field name and then moves to its value, so each branch starts on the
    // value token. A branch that does not read the value must call skipChildren to keep the parser
    // on the next field.
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String fieldname = jp.getCurrentName();
      jp.nextToken();
      if ("featureCollection".equals(fieldname)) {
        parseFeatureCollection(jp, result.featureCollections, listener);
      } else if ("featureInfos".equals(fieldname)) {
        if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
          continue;
        }
        result.featureInfos = new ArrayList();
        // Each array element is read by fromJson, starting from that element's own start token.
        while (jp.nextToken() != JsonToken.END_ARRAY) {
          KMLFeatureInfo featureInfo = KMLFeatureInfo.fromJson(jp);
          result.featureInfos.add(featureInfo);
        }
      } else if ("folders".equals(fieldname)) {
        if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
          jp.skipChildren();
          continue;
        }

        result.folders = new ArrayList();
        while (jp.nextToken() != JsonToken.END_ARRAY) {
          com.esri.core.internal.value.KmlFolder folder = com.esri.core.internal.value.KmlFolder.fromJson(jp);
          result.folders.add(folder);
        }

      } else if ("groundOverlays".equals(fieldname)) {
        if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
          jp.skipChildren();
          continue;
        }

        result.groundOverlays = new ArrayList();
        while (jp.nextToken() != JsonToken.END_ARRAY) {
          com.esri.core.internal.value.GroundOverlayInfo groundOverlay = com.esri.core.internal.value.GroundOverlayInfo.fromJson(jp);
          result.groundOverlays.add(groundOverlay);
          // The listener sees each overlay as soon as it is read, before the rest of the reply is
          // parsed.
          if (listener != null)
            listener.onCallback(groundOverlay);
        }

      } else if ("screenOverlays".equals(fieldname)) {
        // Screen overlays are read past and not kept.
        jp.skipChildren();
      } else if ("networkLinks".equals(fieldname)) {
        if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
          jp.skipChildren();
          continue;
        }

        result.networkLinks = new ArrayList();
        while (jp.nextToken() != JsonToken.END_ARRAY) {
          com.esri.core.internal.value.NetworkLinkInfo networkLink = com.esri.core.internal.value.NetworkLinkInfo.fromJson(jp);
          result.networkLinks.add(networkLink);
          if (listener != null)
            listener.onCallback(networkLink);
        }

      } else if ("lookAtExtent".equals(fieldname)) {
        if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
          jp.skipChildren();
          continue;
        }
        // Any bound missing from the object stays NaN in the resulting envelope.
        double xmin = Double.NaN, ymin = Double.NaN, xmax = Double.NaN, ymax =
                Double.NaN;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
          fieldname = jp.getCurrentName();
          jp.nextToken();
          if ("spatialReference".equals(fieldname)) {
            // The result's spatial reference is taken only from the lookAtExtent object.
            result.spatialReference = SpatialReference.fromJson(jp);
          } else if ("xmax".equals(fieldname)) {
            xmax = jp.getDoubleValue();
          } else if ("xmin".equals(fieldname)) {
            xmin = jp.getDoubleValue();
          } else if ("ymax".equals(fieldname)) {
            ymax = jp.getDoubleValue();
          } else if ("ymin".equals(fieldname)) {
            ymin = jp.getDoubleValue();
          } else {
            jp.skipChildren();
          }
        }

        // For example, {"xmin":0,"ymin":0,"xmax":10,"ymax":5} gives an envelope from (0,0) to
        // (10,5).
        result.extent = new Envelope(xmin, ymin, xmax, ymax);
      } else if ("kmlVersion".equals(fieldname)) {
        result.kmlVersion = jp.getText();
      } else
        jp.skipChildren();
    }

    return result;
  }

  /**
   * Reads one layer object. The feature layer is created only when the first non-null graphic
   * appears, so a featureSet with no graphics stores a null map under its geometry type.
   */
  private static void parseLayer(JsonParser jp, Map featureCollections,
          CallbackListener listener) throws IOException {
    if (jp == null || jp.getCurrentToken() != JsonToken.START_OBJECT) {
      return;
    }
    ArcGISFeatureLayer layer = null;
    Map mapIdToGraphic = null;

    String layerDef = null;
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String fieldname = jp.getCurrentName();
      jp.nextToken();

      // The popup info is applied only if the layer already exists, that is, when "popupInfo"
      // comes after "featureSet" in the object. Otherwise it is dropped.
      if ("popupInfo".equals(fieldname)) {
        ArcGISPopupInfo popInfo =
                new ArcGISPopupInfo(PopupInfo.fromJson(jp));
        popInfo.setWebMapFeatureCollection(true);

        Map infos = new HashMap();
        infos.put(0, popInfo);

        if (layer != null) {
          layer.setPopupInfos(infos);
        }

      } else if ("featureSet".equals(fieldname)) {
        if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
          continue;
        }
        Geometry.Type geometryType = null;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
          fieldname = jp.getCurrentName();
          jp.nextToken();
          if ("features".equals(fieldname)) {
            if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
              continue;
            }
            while (jp.nextToken() != JsonToken.END_ARRAY) {
              Graphic g = Graphic.fromJson(jp);
              if (g != null) {
                if (layer == null) {
                  // The layer definition is used only if "layerDefinition" came before the
                  // features. Otherwise the layer is built with a null definition.
                  layer = new ArcGISFeatureLayer(layerDef, null, null,
                          null, true);
                  mapIdToGraphic = new HashMap();
                  if (listener != null)
                    listener.onCallback(layer);
                }
                // Graphics with the same "id" attribute overwrite one another in the map.
                mapIdToGraphic.put((Integer) g.getAttributeValue("id"),
                        layer.addGraphic(g));
              }
            }
          } else if ("geometryType".equals(fieldname)) {
            String gtype = jp.getText();
            geometryType = JsonUtils.parseGeometryType(gtype);
          } else
            jp.skipChildren();
        }

        // The geometry type is null when "geometryType" is missing. A later layer with the same
        // type replaces the earlier layer's entry.
        featureCollections.put(geometryType, mapIdToGraphic);
      } else if ("layerDefinition".equals(fieldname)) {
        // readTree reads the whole definition object, which is then written back out as a JSON
        // string.
        JsonNode jsonNode = (new ObjectMapper()).readTree(jp);
        layerDef = jsonNode.toString();
      } else
        jp.skipChildren();
    }
  }

  /**
   * Only the "layers" array of a feature collection is read, and each of its elements goes to
   * parseLayer with the shared map and listener.
   */
  private static void parseFeatureCollection(JsonParser jp,
          Map featureCollections, CallbackListener listener) throws IOException {
    if (!JsonUtils.isStartObject(jp)) {
      return;
    }

    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String fieldname = jp.getCurrentName();
      jp.nextToken();
      if ("layers".equals(fieldname)) {
        if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
          jp.skipChildren();
          continue;
        }
        while (jp.nextToken() != JsonToken.END_ARRAY) {
          parseLayer(jp, featureCollections, listener);
        }
      } else
        jp.skipChildren();
    }
  }

  public List getFolders() {
    return folders;
  }

  public Map getFeatureCollections() {
    return featureCollections;
  }

  public List getFeatureInfos() {
    return featureInfos;
  }

  public Envelope getExtent() {
    return extent;
  }

  public SpatialReference getSpatialReference() {
    return spatialReference;
  }
}

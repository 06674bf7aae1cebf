/*
 * Turns a web map's layer descriptions into map layers. loadLayers first prefetches portal
 * credentials for each layer, noting layers whose prefetch was interrupted so they are skipped,
 * and then buildLayerMap walks the layers in order and picks a path by URL pattern and layer type.
 * Map service URLs and unrecognised URLs get an asynchronous service-info task on the map's
 * executor, while the other kinds are built at once by a create method. loadLayers then waits on
 * each task, turning a MapServiceInfo into a tiled or dynamic layer and a "Feature Layer"
 * LayerServiceInfo into a feature layer. Parsed sublayer definitions are cached in
 * layerDefinitions, and lastSpatialReference, taken from the first base map service, decides
 * tiling and the spatial reference for KML.
 */
package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISImageServiceLayer;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.bing.BingMapsLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.android.map.ogc.KMLLayer;
import com.esri.android.map.ogc.WMSLayer;
import com.esri.android.map.ogc.WMTSLayer;
import com.esri.android.map.osm.OpenStreetMapLayer;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.CredentialManager;
import com.esri.core.internal.map.LayerDefinition;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.wms.BoundingBox;
import com.esri.core.internal.tasks.wms.Layer2;
import com.esri.core.internal.tasks.wms.WmsCapabilities;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.GraphicsUtil;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.LayerMapSource;
import com.esri.core.map.LayerSource;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.ogc.wmts.WMTSLayerInfo;
import com.esri.core.ogc.wmts.WMTSServiceInfo;
import com.esri.core.portal.FeatureCollection;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;
import com.esri.core.portal.WebMapPopupInfo;
import com.esri.core.portal.WebMapSubLayer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Acts as the WebMapLayerLoader that configureLayer binds to each layer, so a bound layer holds
 * this builder, with its loadServiceInfo and invokeOnWebMapLoadListener.
 */
class WebMapLayerBuilder implements WebMapLayerLoader {

  /**
   * Package-visible so WebMapLoadRetryListener can forward to it; it may be null, and every use
   * here checks for that first.
   */
  final OnWebMapLoadListener loadListener;
  private final WebMap webMap;
  private final MapView mapView;
  /**
   * Supplies credentials per URL to the layers and service tasks built here; prefetchLayers fills
   * it from the portal before buildLayerMap runs.
   */
  private final CredentialManager ioHandler = new CredentialManager();
  private final Portal portal;
  /**
   * Chooses where a missing Bing key is reported: as a map status when true, otherwise to
   * loadListener if there is one.
   */
  private final boolean reportErrorsToMap;
  /**
   * Created lazily; holds web map layers whose credential prefetch threw InterruptedIOException,
   * and buildLayerMap leaves those layers out.
   */
  private Set interruptedLayers;
  /**
   * Created lazily by parseLayerDefinition; maps a sublayer id, as written in the web map, to its
   * parsed LayerDefinition and is read by resolveLayerId and resolveVisibleLayers.
   */
  private Map layerDefinitions;
  /**
   * Stays null until loadLayers meets a base layer whose service info is a MapServiceInfo, then
   * keeps that service's spatial reference for all later layers.
   */
  private SpatialReference lastSpatialReference = null;

  public WebMapLayerBuilder(WebMap webMap, MapView mapView, Portal portal,
      boolean reportErrorsToMap, OnWebMapLoadListener onWebMapLoadListener) {
    this.webMap = webMap;
    this.mapView = mapView;
    this.portal = portal;
    this.reportErrorsToMap = reportErrorsToMap;
    this.loadListener = onWebMapLoadListener;
  }

  /**
   * Returns -1 for a null sublayer, otherwise its own id, replaced by the source's layer id when a
   * cached definition has a LayerMapSource; for example sublayer 3 whose definition draws from map
   * layer 7 resolves to 7. Only definitions already cached by parseLayerDefinition count, so that
   * must run first to get the mapped id.
   */
  private int resolveLayerId(WebMapSubLayer subLayer) {
    if (subLayer == null) {
      return -1;
    }
    int layerId = subLayer.getLayerId();
    if (layerDefinitions != null && !layerDefinitions.isEmpty()) {
      // The int id is boxed to an Integer key, the same form parseLayerDefinition stores under.
      LayerDefinition layerDefinition = (LayerDefinition) layerDefinitions.get(subLayer.getLayerId());
      if (layerDefinition != null) {
        LayerSource source = layerDefinition.getSource();
        if ((source != null) && (source instanceof LayerMapSource)) {
          layerId = ((LayerMapSource) source).getLayerId();
        }
      }
    }
    return layerId;
  }

  /**
   * Copies a web map layer's settings onto a freshly built layer and starts its initialisation;
   * the layer must be non-null. Popup infos and query URLs are keyed by resolved sublayer id, or
   * by 0 for a layer without sublayers. With a null webMapLayer only the initial extent, the
   * binding and the start are applied.
   */
  private Layer configureLayer(WebMapLayer webMapLayer, Layer layer) {

    if (null != webMapLayer) {

      layer.setTitle(webMapLayer.getTitle());
      if (!webMapLayer.isVisible()) {
        layer.setVisible(false);
      }

      WebMapPopupInfo webMapPopupInfo;
      Map popupInfos = null;
      HashMap queryUrls;
      // Sublayer path: each sublayer adds a query URL and, when it has one, a popup info, both
      // under its resolved id; an empty sublayer list leaves both maps null.
      if (null != webMapLayer.getLayers()) {
        if (!webMapLayer.getLayers().isEmpty()) {

          popupInfos = new HashMap();
          queryUrls = new HashMap();
          Iterator subLayerItr = webMapLayer.getLayers().iterator();
          while (subLayerItr.hasNext()) {
            WebMapSubLayer subLayer = (WebMapSubLayer) subLayerItr
                .next();

            int realId = resolveLayerId(subLayer);

            webMapPopupInfo = subLayer
                .getWebMapPopupInfo();

            if (null != webMapPopupInfo) {

              // Rewrites the web map's popup URL in place before it is copied into the
              // ArcGISPopupInfo, so the copy already points at the resolved sublayer.
              fixPopupLayerUrl(webMapPopupInfo, webMapLayer, realId);
              ArcGISPopupInfo popupInfo = new ArcGISPopupInfo(
                  webMapPopupInfo);
              applyScaleRange(popupInfo, webMapLayer);
              popupInfos.put(realId, popupInfo);
            }

            // Without its own URL a sublayer is queried at the service URL plus its resolved id,
            // e.g. ".../MapServer" and id 7 give ".../MapServer/7".
            String queryUrl = subLayer.getLayerURL() != null ? subLayer
                .getLayerURL() : new StringBuilder(webMapLayer.getUrl()).append("/")
                .append(String.valueOf(realId)).toString();
            if (null != queryUrl) {
              queryUrls.put(realId, queryUrl);
            }
          }
        } else {
          queryUrls = null;
        }
      } else {

        // No sublayer list: the layer's own popup goes under key 0, and its query URL is the
        // popup's layer URL when that is non-blank, else the layer URL.
        webMapPopupInfo = webMapLayer.getWebMapPopupInfo();
        if (null != webMapPopupInfo) {

          popupInfos = new HashMap();
          queryUrls = new HashMap();

          ArcGISPopupInfo popupInfo = new ArcGISPopupInfo(
              webMapPopupInfo);
          applyScaleRange(popupInfo, webMapLayer);
          popupInfos.put(0, popupInfo);

          if ((webMapPopupInfo.getLayerUrl() != null)
              && (webMapPopupInfo.getLayerUrl().trim().length() > 0)) {
            queryUrls.put(0, webMapPopupInfo.getLayerUrl());
          } else {
            queryUrls.put(0, webMapLayer.getUrl());
          }

        } else {
          queryUrls = null;
        }

      }

      // With popups disabled the popup infos are not set on the layer, but the query URLs below
      // are still applied.
      if (!webMapLayer.isDisablePopup()) {
        layer.setPopupInfos(popupInfos);
      }
      layer.setQueryUrls(queryUrls);

      layer.setMinScale(webMapLayer.getMinScale());
      layer.setMaxScale(webMapLayer.getMaxScale());
      layer.setOpacity(webMapLayer.getOpacity());

      layer.setWebMapBaselayer(webMapLayer.mIsBaseLayer);
      layer.setShowLegend(webMapLayer.isShowLegend());

    }

    // Applies the web map's initial extent whether or not a webMapLayer was given.
    if (null != this.webMap) {
      layer.setInitialExtent(this.webMap.getInitExtent());
    }

    // Binding comes before startInitLayer, so the layer already holds this builder as its loader
    // when initialisation begins.
    layer.bindWebMapLayer(this, webMapLayer);
    layer.startInitLayer();
    return layer;

  }

  /**
   * Expects serviceInfo.value to be a MapServiceInfo. A service with tile info becomes a tiled
   * layer when there is no reference spatial reference yet or the two match; otherwise it is
   * requested as a dynamic layer with mapped visible ids, definition expressions and dynamic layer
   * infos. For example, with a 3857 base map a tiled 4326 service is built as a dynamic layer.
   */
  private Layer createMapServiceLayer(WebMapLayer webMapLayer,
      LoadResult serviceInfo, SpatialReference spatialRef) {

    MapServiceInfo mapServiceInfo = (MapServiceInfo) serviceInfo.value;
    UserCredentials userCredentials = serviceInfo.credentials;

    Layer layer = null;

    if ((null != mapServiceInfo.getTileInfo())
        && ((null == spatialRef) || JsonUtils.areSpatialReferencesEqual(
            spatialRef, mapServiceInfo.getSpatialReference()))) {

      ArcGISTiledMapServiceLayer tiledLayer = new ArcGISTiledMapServiceLayer(
          webMapLayer.getUrl(), userCredentials, false);
      layer = tiledLayer;
    } else {

      // Visible ids with each map-layer-sourced sublayer id swapped for its source id; this call
      // also fills the definition cache used below.
      int[] visibleIds = resolveVisibleLayers(webMapLayer);

      ArcGISDynamicMapServiceLayer dynamicServiceLayer = new ArcGISDynamicMapServiceLayer(
          webMapLayer.getUrl(), visibleIds,
          webMapLayer.getInvisibleLegendLayers(), userCredentials, false);

      layer = dynamicServiceLayer;
      if ((null != webMapLayer.getLayers())
          && (webMapLayer.getLayers().size() > 0)) {

        // This local map shadows the field and holds only definition expressions, keyed by
        // resolved id, for the dynamic layer.
        Map layerDefinitions = new HashMap();
        List dynamicLayerInfos = new ArrayList();

        Iterator subLayerItr = webMapLayer.getLayers().iterator();
        while (subLayerItr.hasNext()) {
          WebMapSubLayer webMapSubLayer = (WebMapSubLayer) subLayerItr
              .next();

          // Parsing before resolveLayerId matters: resolution reads the cached definition, keyed
          // by the sublayer's original id.
          LayerDefinition layerDefinition = parseLayerDefinition(
              webMapSubLayer.getLayerId(),
              webMapSubLayer.getLayerDefinition());

          int realId = resolveLayerId(webMapSubLayer);

          if (layerDefinition != null) {

            if (layerDefinition.getDefinitionExpression() != null) {
              layerDefinitions.put(realId,
                  layerDefinition.getDefinitionExpression());
            }

            // Each sublayer with a parsed definition gets a DynamicLayerInfo, even when it has no
            // definition expression.
            DynamicLayerInfo dynamicLayerInfo = new DynamicLayerInfo(
                realId, layerDefinition.getDrawingInfo(),
                layerDefinition.getSource());
            dynamicLayerInfos.add(dynamicLayerInfo);
          }
        }

        dynamicServiceLayer.setLayerDefinitions(layerDefinitions);
        dynamicServiceLayer.setDynamicLayerInfos(dynamicLayerInfos);
      }

    }

    // Service info is attached before configureLayer starts initialisation, so the layer starts
    // with it already set.
    layer.setServiceInfo(mapServiceInfo);
    return configureLayer(webMapLayer, layer);
  }

  /**
   * Builds a feature layer from the layer URL, the definition override, an optional mode and the
   * credentials ioHandler holds for that URL. layerServiceInfo is null when called through
   * createServerLayer.
   */
  private Layer createFeatureLayer(WebMapLayer webMapLayer,
      LayerServiceInfo layerServiceInfo) throws InterruptedException,
      ExecutionException {

    String layerDef = webMapLayer.getLayerDefinitionOverride();
    ArcGISFeatureLayer.MODE mode = null;

    if (webMapLayer.getMode() != null) {
      // The mode is matched by enum constant name; valueOf throws for a name that
      // ArcGISFeatureLayer.MODE does not have.
      mode = ArcGISFeatureLayer.MODE.valueOf(webMapLayer.getMode().toString());
    }
    Layer layer = new ArcGISFeatureLayer(webMapLayer.getUrl(), layerDef, mode,
        false, this.ioHandler.getCredentials(webMapLayer.getUrl()));

    // A non-empty capabilities override is written into fetched service info; without fetched info
    // the override string itself is handed over as the service info.
    String capabilities = webMapLayer.getCapabilitiesOverride();
    if (layerServiceInfo != null) {
      layer.setServiceInfo(layerServiceInfo);

      if ((capabilities != null) && (capabilities.length() > 0)) {
        layerServiceInfo.setCapabilities(capabilities);
      }

    } else if ((capabilities != null) && (capabilities.length() > 0)) {
      layer.setServiceInfo((Object) capabilities);
    }

    return configureLayer(webMapLayer, layer);
  }

  /**
   * Returns a cached definition first, and null or the cached one when the string is null. Only a
   * top-level JSON object is parsed and cached; any other start token gives null. A parse failure
   * is logged, returns null and caches nothing, so a later call with the same id parses again.
   */
  private LayerDefinition parseLayerDefinition(int layerId,
      String layerDefinitionStr) {

    LayerDefinition layerDefinition = null;

    if (layerDefinitions == null) {
      layerDefinitions = new HashMap();
    } else {
      layerDefinition = ((LayerDefinition) layerDefinitions.get(layerId));
    }

    if ((layerDefinition != null) || (layerDefinitionStr == null)) {
      return layerDefinition;
    }

    try {
      JsonParser parser = JsonUtils
          .createParserFromString(layerDefinitionStr);
      if (parser == null) {
        return layerDefinition;
      }

      // Moves the parser onto its first token, which must be START_OBJECT for
      // LayerDefinition.parse to be called.
      parser.nextToken();
      if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
        layerDefinition = LayerDefinition.parse(parser);
        layerDefinitions.put(layerId, layerDefinition);
      }

    } catch (Exception e) {
      Log.i("ArcGIS",
          "Failed to parse the layer definition for layer :" + layerId,
          e);
    }

    return layerDefinition;
  }

  private String stripProtocol(String url) {

    if (null != url) {
      int startIndex = url.startsWith("https://") ? 7 : 6;
      url = url.substring(startIndex);
    }
    return url;

  }

  /**
   * Gives the popup the same scale range as its web map layer.
   */
  private void applyScaleRange(PopupInfo popupInfo, WebMapLayer layer) {
    popupInfo.setMinScale(layer.getMinScale());
    popupInfo.setMaxScale(layer.getMaxScale());
  }

  /**
   * The popup URL is rewritten if it is missing or does not already end with "/" and the resolved
   * id. For id 5,
   * ".../MapServer/2" becomes ".../MapServer/5".
   */
  private void fixPopupLayerUrl(WebMapPopupInfo webMapPopupInfo,
      WebMapLayer layer, int layerId) {

    if ((webMapPopupInfo.getLayerUrl() == null)
        || !webMapPopupInfo.getLayerUrl().endsWith("/" + String.valueOf(layerId))) {

      // Built from the web map layer's service URL, not from the old popup URL, so any path the
      // old URL had beyond the service is replaced.
      String fixedUrl = layer.getUrl() + "/" + layerId;
      webMapPopupInfo.setLayerUrl(fixedUrl);
    }
  }

  /**
   * Does nothing without a portal or portal credentials. Credentials without a token lead to
   * fetchPortalInfo first, and if that throws, no layer is prefetched. Per layer, only an
   * InterruptedIOException marks the layer as interrupted; any other failure is ignored and the
   * layer is still built.
   */
  private void prefetchLayers(List layers, Portal portal) {

    if ((portal == null) || (portal.getCredentials() == null)) {
      return;
    }

    if (portal.getCredentials().getToken() == null) {
      try {
        portal.fetchPortalInfo();
      } catch (Exception e) {
        return;
      }
    }

    Iterator layerItr = layers.iterator();
    while (layerItr.hasNext()) {
      WebMapLayer webMapLayer = (WebMapLayer) layerItr.next();
      try {
        this.ioHandler.prefetchCredentials(portal, webMapLayer);
      } catch (Exception e) {
        if ((e instanceof InterruptedIOException)) {
          if (this.interruptedLayers == null) {
            this.interruptedLayers = new HashSet();
          }
          this.interruptedLayers.add(webMapLayer);
        }
      }
    }
  }

  /**
   * Compares both whole strings after stripProtocol, ignoring case, path included; a null second
   * URL gives false, while the first must be non-null.
   */
  private boolean sameHost(String url1, String url2) {

    return stripProtocol(url1).equalsIgnoreCase(stripProtocol(url2));
  }

  /**
   * Overwrites entries of the array getVisibleLayers returned: for each sublayer whose definition
   * source is a map layer, the first visible entry equal to the sublayer id becomes the source id.
   * For example visibles {0, 3} with sublayer 3 drawn from map layer 7 become {0, 7}.
   */
  private int[] resolveVisibleLayers(WebMapLayer layer) {

    int[] visibles = layer.getVisibleLayers();

    if ((layer.getLayers() != null) && (!layer.getLayers().isEmpty())) {

      Iterator subLayerItr = layer.getLayers().iterator();
      while (subLayerItr.hasNext()) {
        WebMapSubLayer webMapSubLayer = (WebMapSubLayer) subLayerItr
            .next();

        LayerDefinition layerDefinition = parseLayerDefinition(
            webMapSubLayer.getLayerId(),
            webMapSubLayer.getLayerDefinition());

        if ((layerDefinition == null)
            || (layerDefinition.getSource() == null)
            || (layerDefinition.getSource().getType() != LayerSource.LayerType.MAPLAYER)) {
          continue;
        }

        for (int j = 0; j < visibles.length; j++) {
          if (visibles[j] != webMapSubLayer.getLayerId()) {
            continue;
          }
          visibles[j] = ((LayerMapSource) layerDefinition.getSource())
              .getLayerId();
          // Only the first matching entry is replaced for each sublayer.
          break;
        }

      }

    }

    return visibles;

  }

  /**
   * Builds a feature layer straight from the URL, with no service info fetched in advance.
   */
  private Layer createServerLayer(WebMapLayer webMapLayer)
      throws InterruptedException, ExecutionException {

    return createFeatureLayer(webMapLayer, (LayerServiceInfo) null);

  }

  /**
   * Returns a LinkedHashMap so loadLayers sees layers in web map order. Each value is a Future of
   * a LoadResult for map services and unrecognised URLs, or an already built layer, which may be
   * null when a create method returns null. Null web map layers and interrupted ones get no entry.
   */
  private Map buildLayerMap(List layers) {

    LinkedHashMap layerMap = new LinkedHashMap();
    Iterator layerItr = layers.iterator();

    while (layerItr.hasNext()) {

      WebMapLayer layer = (WebMapLayer) layerItr.next();
      if (layer == null
          || (interruptedLayers != null && interruptedLayers.contains(layer))) {
        continue;
      }

      Layer createdLayer = null;
      String url = layer.getUrl();

      if (url != null) {
        // A URL ending in "/MapServer", with or without a trailing slash, has its service info
        // fetched asynchronously; if submitting fails the layer is logged and left out.
        if (url.matches(".+/MapServer/?$")) {

          try {
            layerMap.put(layer, mapView.surface.taskRunner.serviceExecutor
                .submit(new WebMapLoadTask(new MapServiceInfoTask(url,
                    ioHandler.getCredentials(url)), webMap, mapView, layer,
                    new WebMapLoadRetryListener(this))));
          } catch (Exception e) {
            Log.e("ArcGIS", "Failed to load a map layer!", e);
          }
          continue;

        } else {

          // Feature services and a single map service sublayer such as ".../MapServer/2" become
          // feature layers at once, without a service-info fetch.
          if ((url.contains("/FeatureServer"))
              || (url.matches(".+/MapServer/\\d+.*"))) {
            try {
              createdLayer = createServerLayer(layer);
            } catch (Exception e) {
              // a layer that fails to load is left out of the map
              continue;
            }
          } else {

            if (url.contains("/ImageServer")) {
              try {
                createdLayer = createImageLayer(layer);
              } catch (Exception e) {
                // a layer that fails to load is left out of the map
                continue;
              }
            } else {

              // Bing and OpenStreetMap layers are recognised by a URL that starts with the
              // provider name rather than a network address.
              if (url.startsWith("BingMaps")) {
                createdLayer = createBingLayer(layer);
              } else {

                if (url.startsWith("OpenStreetMap")) {
                  createdLayer = createOpenStreetMapLayer(layer);
                } else {

                  // Type checks only run for URLs that matched none of the patterns above.
                  if (layer.getType() == WebMapLayer.Type.CSV) {
                    createdLayer = createCsvLayer(layer);
                  } else {

                    if (layer.getType() == WebMapLayer.Type.WMS) {
                      createdLayer = createWmsLayer(layer);
                    } else {

                      if (layer.getType() == WebMapLayer.Type.WMTS) {
                        createdLayer = createWmtsLayer(layer);
                      } else {

                        if (layer.getType() == WebMapLayer.Type.KML) {
                          createdLayer = createKmlLayer(layer);
                        } else {

                          // Any other URL gets a layer service info fetch; a failed submit is
                          // reported as an unsupported operation for a base layer, otherwise as a
                          // status on the map.
                          try {
                            layerMap.put(layer, mapView.surface.taskRunner.serviceExecutor
                                .submit(new WebMapLoadTask(new LayerServiceInfoTask(url,
                                    ioHandler.getCredentials(url)), webMap, mapView, layer,
                                    new WebMapLoadRetryListener(this))));
                          } catch (Exception e) {
                            if (layer.mIsBaseLayer) {

                              this.mapView
                                  .onWebMapError(new UnsupportedOperationException(
                                      "WebMap.Layer: " + url));
                            } else {
                              this.mapView
                                  .dispatchStatus(OnStatusChangedListener.STATUS
                                      .fromInt(-3002));
                            }
                          }
                          continue;
                        }

                      }
                    }

                  }

                }
              }
            }
          }
        }
      } else if ((layer.getFeatureCollection() != null)
          || (layer.getType() == WebMapLayer.Type.FEATURE_COLLECTION)) {
        createdLayer = createFeatureCollectionLayer(layer);
      } else {
        // A layer with no URL that is not a feature collection is dropped.
        continue;
      }

      layerMap.put(layer, createdLayer);

    }

    return layerMap;

  }

  /**
   * Takes the collection from the portal item named by the layer's item id, fetched through the
   * web map's portal, or else from the layer itself. Each of its sublayers becomes a started
   * ArcGISFeatureLayer inside one GroupLayer. Returns null when there is no collection or it has
   * no layers; fetch or parse failures are printed and end the same way.
   */
  private GroupLayer createFeatureCollectionLayer(WebMapLayer webMapLayer) {

    FeatureCollection featureCollection = null;

    if ((webMapLayer.getItemId() != null)
        && (webMapLayer.getItemId().length() > 0)) {

      JsonParser parser = null;
      try {
        PortalItem webMapItem = webMap.getInfo();
        // Without web map info the collection stays null and the method returns null.
        if (webMapItem != null) {
          parser = JsonUtils
              .createParserFromBytes(PortalItem.fetchItem(webMapItem.getPortal(),
                  webMapLayer.getItemId()).fetchData());

          // Puts the parser on its first token before FeatureCollection.fromJson reads it.
          parser.nextToken();
          featureCollection = FeatureCollection
              .fromJson(parser);
        }
      } catch (Exception e) {
        e.printStackTrace();
        featureCollection = null;
      } finally {
        // The parser is closed whether parsing succeeded or not; a close failure is only printed.
        if (parser != null) {
          try {
            parser.close();
          } catch (IOException e) {

            e.printStackTrace();
          }
        }

      }
    } else {
      featureCollection = webMapLayer.getFeatureCollection();
    }
    if ((featureCollection != null)
        && (featureCollection.getLayers() != null)
        && (featureCollection.getLayers().size() > 0)) {
      GroupLayer groupLayer = new GroupLayer();
      groupLayer.setTitle(webMapLayer.getTitle());
      groupLayer.bindWebMapLayer(this, webMapLayer);
      groupLayer.setVisible(webMapLayer.isVisible());

      for (int i = 0; i < featureCollection.getLayers().size(); i++) {

        // 每一个layer 都是一个ArcGISfeatureLayer
        WebMapSubLayer webMapSubLayer = featureCollection
            .getLayers().get(i);

        String layerDefinition = webMapSubLayer.getLayerDefinition();
        FeatureSet featureSet = webMapSubLayer.getFeatureSet();
        // Text symbol text in the feature set is updated before the layer is built from it.
        GraphicsUtil.updateTextSymbolsText(featureSet);
        ArcGISFeatureLayer featureLayer = new ArcGISFeatureLayer(
            layerDefinition, null, featureSet, null, false);

        if (this.webMap != null) {
          featureLayer.setInitialExtent(this.webMap
              .getInitExtent());
        }

        if (!webMapLayer.isVisible()) {
          featureLayer.setVisible(false);
        }

        ArcGISPopupInfo popupInfo = null;
        if (webMapSubLayer.getWebMapPopupInfo() != null) {
          popupInfo = new ArcGISPopupInfo(
              webMapSubLayer.getWebMapPopupInfo());
          applyScaleRange(popupInfo, webMapLayer);
          popupInfo.setWebMapFeatureCollection(true);
        }

        // Key 0 is stored even when popupInfo is null, so the layer gets a map holding a null
        // entry.
        HashMap popupInfos = new HashMap();
        popupInfos.put(0, popupInfo);
        featureLayer.setPopupInfos(popupInfos);
        featureLayer.setOpacity(webMapLayer.getOpacity());
        featureLayer
            .setWebMapBaselayer(webMapLayer.mIsBaseLayer);
        // Each child is started on its own; the group itself does not go through configureLayer,
        // so it gets no scale range, opacity or start call here.
        featureLayer.startInitLayer();

        groupLayer.addLayer(featureLayer);
      }

      groupLayer.setShowLegend(featureCollection.isShowLegend());
      return groupLayer;
    }

    return null;

  }

  /**
   * Copies the web map's band ids, rendering and mosaic rules, format, compression, interpolation
   * and no-data settings into image service parameters, then builds the layer with ioHandler's
   * credentials for the URL.
   */
  private Layer createImageLayer(WebMapLayer webMapLayer)
      throws InterruptedException, ExecutionException {

    ImageServiceParameters imageServiceParameters = new ImageServiceParameters();
    imageServiceParameters.setBandIds(webMapLayer.getBandIds());
    imageServiceParameters.setRenderingRule(webMapLayer.getRenderingRule());
    imageServiceParameters.setMosaicRule(webMapLayer.getMosaicRule());
    imageServiceParameters.setFormat(webMapLayer.getImageFormat());
    imageServiceParameters.setCompressionQuality(webMapLayer
        .getImageCompressionQuality());
    imageServiceParameters.setInterpolation(webMapLayer
        .getImageInterpolation());

    imageServiceParameters.setNoData(webMapLayer
        .getImageNoDataPixelValue());
    imageServiceParameters.setNoDataInterpretation(webMapLayer
        .getImageNoDataInterpretation());

    Layer layer = new ArcGISImageServiceLayer(
        webMapLayer.getUrl(),
        imageServiceParameters,
        this.ioHandler
            .getCredentials(webMapLayer.getUrl()), false);

    ((ArcGISImageServiceLayer) layer).setLayerDefinitionOverride(webMapLayer
        .getLayerDefinitionOverride());

    return configureLayer(webMapLayer, layer);
  }

  private Layer createBingLayer(WebMapLayer webMapLayer) {

    // A non-blank appId on the map view is used as is; only when it is blank is the portal asked
    // for its Bing key.
    String apiKey = this.mapView.appId;
    if ((apiKey == null) || (apiKey.trim().equals(""))) {

      try {

        String portalUrl = webMapLayer.getPortalUrl();

        if (null != portalUrl) {

          if (portalUrl.contains("/sharing")) {
            portalUrl = portalUrl.substring(0,
                portalUrl.indexOf("/sharing"));
          }

          UserCredentials finalCred = null;

          // The web map's credentials are reused only when this URL matches the web map's portal
          // URL; otherwise the Portal is created with null credentials.
          if (sameHost(portalUrl,
              webMap != null ? webMap.getInfo().getPortal().getUrl()
                  : null)) {
            finalCred = webMap.getCredentials();
          }

          Portal portal = new Portal(portalUrl, finalCred);
          apiKey = portal.fetchPortalInfo().getBingKey();

        }
      } catch (Exception e) {
        // Lookup failures are only logged and fall through to the missing-key check below.
        Log.e("ArcGIS", "", e);
      }
      // Still no key: the error goes to the map or to the listener, and null is returned, which
      // buildLayerMap stores and loadLayers skips.
      if ((apiKey == null) || (apiKey.trim().equals(""))) {
        Log.e("ArcGIS", "Missing AppId:",
            new UnsupportedOperationException(
                "A Bing Maps layer cannot be created if no appID is provided. Please provide a valid appID."));

        if (this.reportErrorsToMap) {

          mapView.dispatchStatus(OnStatusChangedListener.STATUS
              .fromInt(-1005));

        } else if (this.loadListener != null) {

          this.loadListener.onWebMapLoadError(this.mapView, this.webMap,
              webMapLayer, null, new OnStatusChangedListener.EsriStatusException(
                  -1005), null);

        }

        return null;
      }
    }

    // The part of the URL after "BingMaps" names the style, e.g. "BingMapsRoad" passes "Road".
    BingMapsLayer.MapStyle mapStyle = BingMapsLayer.MapStyle
        .fromString(webMapLayer.getUrl().replaceFirst("BingMaps", ""));

    BingMapsLayer bingLayer = new BingMapsLayer(apiKey, mapStyle,
        false);

    return configureLayer(webMapLayer, bingLayer);
  }

  private Layer createOpenStreetMapLayer(WebMapLayer webMapLayer) {

    // Nothing from the web map is applied here beyond what configureLayer sets.
    OpenStreetMapLayer osmLayer = new OpenStreetMapLayer(false);
    return configureLayer(webMapLayer, osmLayer);
  }

  /**
   * Creates the layer in WGS84 and copies title, opacity, visibility and scales itself, without
   * configureLayer and without starting it; loadLayers starts it after setting a default spatial
   * reference. Visible folder ids are passed as a list of Integer through setServiceInfo.
   */
  private Layer createKmlLayer(WebMapLayer webMapLayer) {

    String strUrl = webMapLayer.getUrl();

    KMLLayer kmlLayer = new KMLLayer(strUrl,
        SpatialReference.create(SpatialReference.WKID_WGS84), false);
    kmlLayer.setTitle(webMapLayer.getTitle());
    kmlLayer.bindWebMapLayer(this, webMapLayer);

    int[] visibleFolders = webMapLayer.getVisibleFolders();

    if ((visibleFolders != null) && (visibleFolders.length > 0)) {

      ArrayList folderIds = new ArrayList();

      int i = 0;

      int length = visibleFolders.length;
      for (i = 0; i < length; i++) {
        folderIds.add(Integer.valueOf(visibleFolders[i]));
      }
      kmlLayer.setServiceInfo(folderIds);

    }

    kmlLayer.setOpacity(webMapLayer.getOpacity());
    kmlLayer.setVisible(webMapLayer.isVisible());
    kmlLayer.setMinScale(webMapLayer.getMinScale());
    kmlLayer.setMaxScale(webMapLayer.getMaxScale());

    return kmlLayer;
  }

  /**
   * Fills a CSV configuration with the delimiter, URL and latitude and longitude field names from
   * the web map, and uses the definition override as the layer definition.
   */
  private Layer createCsvLayer(WebMapLayer webMapLayer) {

    String layerDef = webMapLayer.getLayerDefinitionOverride();

    CSVLayer.CSVConfig CSVConfig = new CSVLayer.CSVConfig();
    CSVConfig.columnDelimiter = webMapLayer.getColumnDelimiter();
    CSVConfig.url = webMapLayer.getUrl();
    CSVConfig.latitudeField = webMapLayer.getLatitudeFieldName();
    CSVConfig.longitudeField = webMapLayer.getLongitudeFieldName();

    CSVLayer layer = new CSVLayer(layerDef, CSVConfig, false);

    return configureLayer(webMapLayer, layer);

  }

  /**
   * Assembles a WmsCapabilities object from values stored in the web map: version, map URL, an
   * extent box, spatial references as "EPSG:" codes in allLayers, and sublayer name, title and
   * legend URL entries set through setKeywords.
   */
  private Layer createWmsLayer(WebMapLayer webMapLayer) {
    Layer layer = null;

    WmsCapabilities wmsService = new WmsCapabilities();

    wmsService.setVersion(webMapLayer.getWmsVersion());

    wmsService.setOnlineResource(webMapLayer.getMapUrl());

    BoundingBox boundingBox = new BoundingBox();
    // Version "1.3.0" gets a CRS bounding box, any other version SRS; getWmsVersion must not be
    // null here.
    boundingBox.setType(webMapLayer.getWmsVersion().equals("1.3.0") ? BoundingBox.CRS
        : BoundingBox.SRS);
    boundingBox.setExtent(webMapLayer.getExtent());
    wmsService.setBoundingBox(boundingBox);

    if ((null != webMapLayer.getSpatialRefs())
        && (webMapLayer.getSpatialRefs().size() > 0)) {

      ArrayList allLayers = new ArrayList();

      for (Iterator i = webMapLayer.getSpatialRefs().iterator(); i.hasNext();) {

        SpatialReference spatialReference = (SpatialReference) i
            .next();
        allLayers.add("EPSG:" + spatialReference.getID());
      }
      wmsService.setAllLayers(allLayers);
    }

    if ((null != webMapLayer.getLayers())
        && (webMapLayer.getLayers().size() > 0)) {

      ArrayList subLayers = new ArrayList();

      for (Iterator wmsSubLayer = webMapLayer.getLayers().iterator(); wmsSubLayer
          .hasNext();) {

        WebMapSubLayer webMapSubLayer = (WebMapSubLayer) wmsSubLayer
            .next();

        Layer2 layer2 = new Layer2();
        layer2.setName(webMapSubLayer.getName());
        layer2.setTitle(webMapSubLayer.getTitle());
        layer2.setLegendUrl(webMapSubLayer.getLegendURL());

        subLayers.add(layer2);
      }
      wmsService.setKeywords(subLayers);
    }

    // Visible WMS layer names become a String array; a null list stays null.
    WMSLayer wmsLayer = new WMSLayer(webMapLayer.getUrl(), null,
        true,
        webMapLayer.getWmsVisibleLayers() != null ? (String[]) webMapLayer
            .getWmsVisibleLayers().toArray(new String[0]) : null, null, false);

    wmsLayer.setServiceInfo(wmsService);
    layer = wmsLayer;

    return configureLayer(webMapLayer, layer);

  }

  /**
   * Builds WMTS service info from the web map layer and uses its first layer info, with the tile
   * info's spatial reference and the stored template URL.
   */
  private Layer createWmtsLayer(WebMapLayer webMapLayer) {

    WMTSServiceInfo info = new WMTSServiceInfo(webMapLayer);
    List layerInfos = info.getLayerInfos();

    WMTSLayerInfo wmtsLayerInfo = (WMTSLayerInfo) layerInfos
        .get(0);

    WMTSLayer layer = new WMTSLayer(wmtsLayerInfo, webMapLayer.getTileInfo()
        .getSpatialReference(), webMapLayer.getWmtsTemplateUrl());
    return configureLayer(webMapLayer, layer);

  }

  /**
   * Returns the built layers in web map order, empty for a null or empty list. Each Future is
   * waited on in turn with get, so this blocks until every fetch ends, and an ExecutionException
   * or InterruptedException from any of them stops the loop and propagates.
   */
  public List loadLayers(List layers) throws InterruptedException,
      ExecutionException {
    List loadedLayers = new ArrayList();

    if ((layers != null) && (!layers.isEmpty())) {

      prefetchLayers(layers, this.portal);

      Iterator layerItr = buildLayerMap(layers).entrySet().iterator();
      LoadResult result;
      while (layerItr.hasNext()) {
        Map.Entry entry = (Map.Entry) layerItr.next();
        Object obj = entry.getValue();
        if (obj == null) {
          continue;
        }

        Layer finalLayer = null;

        WebMapLayer webMapLayer = (WebMapLayer) entry.getKey();
        if ((obj instanceof Future)) {

          // A task that produced no result leaves its layer out.
          result = (LoadResult) ((Future) obj).get();
          if (null == result) {
            continue;
          }

          if ((result != null)
              && ((result.value instanceof MapServiceInfo))) {

            MapServiceInfo mapServiceInfo = (MapServiceInfo) result.value;

            // Only the first base layer backed by a map service sets the reference spatial
            // reference; later layers are compared with it in createMapServiceLayer.
            if ((this.lastSpatialReference == null) && (result.value != null)
                && (webMapLayer != null) && (webMapLayer.mIsBaseLayer)) {
              this.lastSpatialReference = mapServiceInfo.getSpatialReference();
            }

            finalLayer = createMapServiceLayer(webMapLayer, result,
                this.lastSpatialReference);

          } else if ((result != null) && (result.value != null)
              && ((result.value instanceof LayerServiceInfo))) {

            LayerServiceInfo layerSer = (LayerServiceInfo) result.value;
            // Only a "Feature Layer" service type yields a layer; any other type gives none.
            if ("Feature Layer".equals(layerSer.getType())) {
              finalLayer = createFeatureLayer(webMapLayer, layerSer);
            }
          }

        } else if ((obj instanceof KMLLayer)) {

          // A KML layer gets the reference WKID as its default unless there is none yet or it is
          // already WGS84; it is started here because createKmlLayer left it unstarted.
          if ((this.lastSpatialReference != null)
              && (this.lastSpatialReference.getID() != SpatialReference.WKID_WGS84)) {

            ((KMLLayer) obj).setDefaultSpatialReference(SpatialReference
                .create(this.lastSpatialReference.getID()));
          }

          finalLayer = (Layer) obj;
          finalLayer.startInitLayer();
        } else {
          // Layers built by the other create methods were already started in configureLayer or in
          // createFeatureCollectionLayer.
          finalLayer = (Layer) obj;
        }

        if (finalLayer != null) {
          loadedLayers.add(finalLayer);
        }
      }
    }

    return loadedLayers;
  }

  /**
   * A KML layer that is not the map's first layer gets the map's current spatial reference as
   * default and is started again; then the add is forwarded to the listener, if any.
   */
  @Override
  public void invokeOnWebMapLoadListener(WebMapLayer layer,
      Layer loadedLayer, UserCredentials credentials) {

    if ((loadedLayer instanceof KMLLayer)) {
      if (loadedLayer != mapView.getLayer(0)) {
        loadedLayer.setDefaultSpatialReference(mapView
            .getSpatialReference());
        loadedLayer.startInitLayer();
      }
    }

    if (this.loadListener != null) {
      this.loadListener.onWebMapLayerAdd(this.mapView, this.webMap, layer,
          loadedLayer, credentials);
    }
  }

  /**
   * Runs the service task on the calling thread through executeLoad, with a new retry listener
   * whose retry state starts empty.
   */
  @Override
  public LoadResult loadServiceInfo(ServiceTask serviceTask, Layer layer,
      WebMapLayer webmapLayer) {

    WebMapLoadTask task = new WebMapLoadTask(serviceTask, webMap, mapView,
        webmapLayer, new WebMapLoadRetryListener(this));
    return task.executeLoad();
  }

}

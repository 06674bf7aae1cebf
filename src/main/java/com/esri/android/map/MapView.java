package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.bing.BingMapsLayer;
import com.esri.android.map.event.MapLoadAction;
import com.esri.android.map.event.OnBaseMapSwitchListener;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnMapEventListener;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnPinchListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.android.map.ogc.KMLLayer;
import com.esri.android.map.osm.OpenStreetMapLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.RuntimeHelper;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.util.ArrayUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.portal.BaseMap;
import com.esri.core.portal.Portal;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;
import com.esri.core.symbol.Symbol;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * <tt>MapView</tt> provides a context for displaying layers of spatial data.
 */
public class MapView extends ViewGroup implements ViewGroup.OnHierarchyChangeListener {

  final MapSurface surface;

  private static final String WEBMAP_NULL_MESSAGE = "WebMap argument cannot be null.";

  private static final String BASEMAP_NOT_READY_MESSAGE = "The MapView has to be initialized before switching the basemap.";

  private static final int SWITCH_NONE = 0;

  private static final int SWITCH_ON = 1;

  private static final int UNSET = -1;

  MapOptions mapOptions;

  static NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);

  private Future switchFuture;

  /**
   * MapView constructor. Initializes a new MapView object with default
   * properties.
   * 
   * @param context
   *          Context of the MapView being created.
   */
  public MapView(Context context) {
    super(context);
    // Field initializers such as handler and animationListener have already run here, so
    // createSurface can pass them to the surface. The grid needs the surface, so it is created
    // after it.
    surface = createSurface(context);
    grid = new Grid(surface);
    initView(context, null);
  }

  /**
   * MapView constructor. Initializes a new MapView object whose initial
   * properties are read from the given attributes.
   * 
   * @param context
   *          Context of the MapView being created.
   * @param attributes
   *          a set of attributs to set the initial properties of <tt>MapView</tt>
   */
  public MapView(Context context, AttributeSet attributes) {
    super(context, attributes);
    surface = createSurface(context);
    grid = new Grid(surface);
    initView(context, attributes);
  }

  /**
   * MapView constructor. Initializes a new MapView object with style defined by
   * <code>defStyle</code> whose initial properties are read from the given
   * attributes.
   * 
   * @param context
   *          Context of the MapView being created.
   * @param attributes
   *          a set of attributs to set the initial properties of <tt>MapView</tt>
   * @param defStyle
   *          style used by the MapView
   */
  public MapView(Context context, AttributeSet attributes, int defStyle) {
    super(context, attributes, defStyle);
    surface = createSurface(context);
    grid = new Grid(surface);
    initView(context, attributes);
  }

  /**
   * MapView constructor. Initializes a new MapView object with options specified
   * in<code>MapOptions</code>. Note that invoking this constructor will add a
   * new layer of the selected <code>MapOptions.MapType</code> immediately.
   * 
   * @param context
   *          Context of the MapView being created.
   * @param mapOptions
   *          a set of option used to initialize a <tt>MapView</tt>
   */
  public MapView(Context context, MapOptions mapOptions) {
    this(context);
    // Options layers are added right away. A null options value falls back to the first TOPO URL.
    if (mapOptions != null) {
      this.mapOptions = mapOptions;
      addOptionLayers();
    } else {

      // if the specified MapOptions is NULL, initialize with the TOPO baselayer
      ArcGISTiledMapServiceLayer layer = new ArcGISTiledMapServiceLayer(
          MapOptions.MapType.TOPO.getUrls()[0]);
      addLayer(layer);
    }
  }

  /**
   * MapView constructor. Initializes the MapView with the given spatial
   * reference and the given extent.
   * 
   * @param context
   *          Context of the MapView being created.
   * @param reference
   *          spatialReference of the <tt>MapView</tt> to be set.
   * @param extent
   *          the initial extent of the <tt>MapView</tt>.
   */
  public MapView(Context context, final SpatialReference reference,
      final Envelope extent) {
    super(context);
    surface = createSurface(context);
    grid = new Grid(surface);
    initView(context, null);
    setSpatialExtent(reference, extent);
  }

  /**
   * MapView constructor. Initializes a new MapView object with web map content
   * and a custom BaseMap.
   * 
   * @param context
   * @param webMap
   * @param baseMap
   * @param appId
   * @param listener
   */
  public MapView(Context context, WebMap webMap, BaseMap baseMap, String appId,
      OnMapEventListener listener) {
    super(context);
    surface = createSurface(context);
    grid = new Grid(surface);
    initView(context, null);
    this.appId = appId;
    // A null WebMap throws only after the view has been fully set up.
    checkWebMap(webMap);
    loadWebMap(null, new LayerSource2(baseMap), webMap, listener);
  }

  /**
   * MapView constructor. Initializes a new MapView object with web map content.
   * The app can specify a OnMapEventListener with overridden
   * OnWebMapLoadListener.onWebMapLoadError to be notified upon the web map load
   * fails.
   * 
   * @param context
   * @param webMap
   * @param appId
   * @param listener
   */
  public MapView(Context context, WebMap webMap, String appId,
      OnMapEventListener listener) {
    super(context);
    surface = createSurface(context);
    grid = new Grid(surface);
    initView(context, null);
    this.appId = appId;
    checkWebMap(webMap);
    loadWebMap(null, null, webMap, listener);
  }

  /**
   * MapView constructor. Initializes a new MapView object with web map content
   * and the given background and reference layers. The app can specify a
   * OnMapEventListener with overridden OnWebMapLoadListener.onWebMapLoadError
   * to be notified upon the web map load fails.
   * 
   * @param context
   * @param webMap
   * @param backgroundLayers
   * @param referenceLayers
   * @param appId
   * @param listener
   */
  public MapView(Context context, WebMap webMap, List backgroundLayers,
      List referenceLayers, String appId, OnMapEventListener listener) {
    super(context);
    surface = createSurface(context);
    grid = new Grid(surface);
    initView(context, null);
    this.appId = appId;
    checkWebMap(webMap);
    loadWebMap(null, new LayerSource2(backgroundLayers, referenceLayers),
        webMap, listener);
  }

  /**
   * MapView constructor. Initializes a new MapView object with web map content
   * loaded from the given URL.
   * 
   * @param context
   * @param webMapItemId
   *          the URL of the web map
   * @param credentials
   * @param appId
   * @param listener
   */
  public MapView(Context context, String webMapItemId,
      UserCredentials credentials, String appId, OnMapEventListener listener) {
    super(context);
    surface = createSurface(context);
    grid = new Grid(surface);
    initView(context, null);
    this.appId = appId;
    loadWebMap(credentials, null, webMapItemId, listener);
  }

  /**
   * MapView constructor. Initializes a new MapView object with the web map
   * loaded from the given URL with the user account specified by the user and
   * password.
   * 
   * @param context
   * @param webMapItemId
   *          the URL of the web map
   * @param username
   * @param password
   */
  public MapView(Context context, String webMapItemId, String username,
      String password) {
    this(context, webMapItemId, username, password, null, null);
  }

  /**
   * MapView constructor. Initializes a new MapView object with the web map
   * loaded from the given URL with the user account specified by the user and
   * password.
   * 
   * @param context
   * @param webMapItemId
   *          the URL of the web map
   * @param user
   * @param password
   * @param appId
   */
  public MapView(Context context, String webMapItemId, String user,
      String password, String appId) {
    this(context, webMapItemId, user, password, appId, null);
  }

  /**
   * MapView constructor. Initializes a new MapView object with the web map
   * loaded from the given URL with the user account specified by the user and
   * password. No credentials are used if the user is blank.
   * 
   * @param context
   * @param webMapItemId
   *          the URL of the web map
   * @param user
   * @param password
   * @param appId
   * @param listener
   */
  public MapView(Context context, String webMapItemId, String user,
      String password, String appId, OnMapEventListener listener) {
    super(context);
    surface = createSurface(context);
    grid = new Grid(surface);
    initView(context, null);
    this.appId = appId;
    loadWebMap(createCredentials(user, password), null, webMapItemId, listener);
  }

  private MapSurface createSurface(Context context) {
    // In the layout editor no surface exists, which is why methods throughout the class check
    // surface for null.
    if (isInEditMode()) {
      return null;
    }
    MapSurface sfc = new MapSurface(context, handler);
    sfc.setAnimationListener(animationListener);
    // The surface is added as the first child, so the callout and the logo are stacked above it.
    addView(sfc);
    sfc.sizeChangedListener = new MapSurface.SizeChangedListener() {

      @Override
      public void onMapSurfaceSizeChanged() {
        // Callout positions depend on the surface size, so popups are refreshed and a visible
        // callout is shown again.
        CalloutPopupWindow.refreshAll(MapView.this);
        if (callout != null && callout.isShowing()) {
          callout.show();
        }
      }
    };
    return sfc;
  }

  private UserCredentials createCredentials(String user, String password) {
    // A blank user gives no credentials, and the password is then ignored.
    if (ArrayUtils.isBlank(user) == false) {
      UserCredentials credentials = new UserCredentials();
      credentials.setUserAccount(user, password);
      return credentials;

    }
    return null;
  }

  /**
   * Builds the path of the tile cache database of the layer within the
   * application cache directory.
   * 
   * @param context
   * @param layer
   * @param mapHandle
   * @param layerIndex
   * @return the path string to the cache database, or null without a context
   */
  private static final String getTileCachePath(Context context,
      TiledServiceLayer layer, long mapHandle, int layerIndex) {
    String fullpath = null;
    if (context != null) {
      File dir = RuntimeHelper.getCacheDirectory(context);
      // The file name is built from the URL hash, the map handle and the layer index. For example,
      // hash 12345, handle 7 and index 2 give "esritiles12345.7.2.db".
      File file = new File(dir, "esritiles" + layer.getUrlHashCode() + "."
          + mapHandle + "." + layerIndex + ".db");
      fullpath = file.getAbsolutePath();
    }
    return fullpath;
  }

  float preActionX;

  float preActionY;

  double preActionScale;

  int halfWidth;

  int halfHeight;

  int viewWidth;

  int viewHeight;

  private float pinchCenterX;

  private float pinchCenterY;

  LocationDisplayManager locationDisplayManager;

  Drawable gpsSymbol;

  private boolean allowRotationByPinch = false;

  private boolean allowOneFingerZoom = true;

  double rotationAngle = 0.0f;

  Envelope initExtent = null;

  /**
   * Enable the automatic start of location display once MapView is initialized.
   */
  boolean autoStartLocationDisplay = false;

  Callout callout = null;

  private int calloutStyle = -1;

  /**
   * Set when the callout has been hidden and has to be refreshed once the
   * current animation has finished.
   */
  volatile boolean needsCalloutRefresh = false;

  String appId = null;

  MapLogoView logoView = null;

  private MapAnimationListener animationListener = new MapAnimationListener() {

    @Override
    public void onAnimationFinished() {
      // Work is posted to the view so that the callout refresh and the zoom postAction run on the
      // UI thread after the animation has ended.
      if (needsCalloutRefresh || CalloutPopupWindow.count() > 0
          || preActionPending) {
        post(new Runnable() {

          @Override
          public void run() {
            if (CalloutPopupWindow.count() > 0) {
              CalloutPopupWindow.refreshAll(MapView.this);
            }

            if (needsCalloutRefresh) {
              callout.refreshView();
              needsCalloutRefresh = false;
            }

            // The flag is cleared before calling postAction, so a zoom that ends later can set it
            // again.
            if (preActionPending) {

              preActionPending = false;
              zoomListener.postAction(preActionX, preActionY, preActionScale);
            }
          }
        });
      }
    }

    // The callout is hidden when an animation starts and restored by needsCalloutRefresh when it
    // finishes.
    @Override
    public void onAnimating(boolean start) {
      if (start) {
        refreshCallout();
      }
    }
  };

  private Grid grid = null;

  boolean magnifierInitialized = false;

  boolean showMagnifierOnLongPress = false;

  boolean allowMagnifierToPanMap = false;

  final transient Handler handler = new Handler(new Handler.Callback() {

    // Initialization state of the surface: 0 pending, 1 initialized, -1 failed.
    private boolean checkLayerLoaded(Layer layer, int code) {
      // Only the layer at index 0 decides the map's initialization state; for any other layer, or
      // an empty list, this returns false.
      try {
        // Locked on initState so the check of layer 0 and the state change happen together when
        // several layer messages arrive.
        synchronized (surface.initState) {
          if (surface.layers.get(0).getID() == layer.getID()) {
            if (surface.initState.get() != 1) {
              // A load moves the state to 1 and reports true once; a later load of the same layer
              // finds 1 and returns false.
              if (code == 1) {
                surface.initState.set(1);
                return true;
              } else {

                // A failure counts only while the state is still 0, so it can never overwrite a
                // map that has already initialized.
                return surface.initState.compareAndSet(0, -1);
              }
            }

          }
        }
      } catch (IndexOutOfBoundsException e) {
        return false;
      }
      return false;

    }

    void onLayerInitialized(Layer layer) {
      // This is reached only from the failure path, and it reports INITIALIZATION_FAILED only when
      // the first layer's failure moved the state from 0 to -1.
      if (checkLayerLoaded(layer, -1)) {
        if (statusChangedListener != null
            && surface.initState.get() == -1) {
          statusChangedListener.onStatusChanged(MapView.this,
              OnStatusChangedListener.STATUS.INITIALIZATION_FAILED);
        }
      }
    }

    boolean notifyStatus(int status, Object source) {
      if (statusChangedListener != null) {
        statusChangedListener.onStatusChanged(source,
            dissolveStatus(status));
        return true;
      }
      return false;

    }

    boolean notifyStatusWithObject(int status, Object source) {
      if (statusChangedListener != null) {
        statusChangedListener.onStatusChanged(source,
            dissolveStatus(status));
        return true;
      }
      return false;
    }

    OnStatusChangedListener.STATUS dissolveStatus(int status) {
      return OnStatusChangedListener.STATUS.fromInt(status);
    }

    public boolean handleMessage(Message message) {
      // Messages that arrive after recycling are dropped, and no listener is called for them.
      if (isRecycled()) {
        return false;
      }

      // The status travels in the bundle under "status", as written by dispatchStatus; message.obj
      // holds the source.
      int status = message.getData().getInt("status");
      OnStatusChangedListener.STATUS callbackStatus = dissolveStatus(status);

      boolean result = false;
      switch (callbackStatus) {
        case INITIALIZED:
          MapView.this.onInitialized();

          if (callout != null && callout.isShowing()) {
            callout.show();
          }

          if (autoStartLocationDisplay && locationDisplayManager != null) {
            locationDisplayManager.start();
          }

          result = notifyStatusWithObject(status, MapView.this);
          break;
        case LAYER_LOADED:
          Object source = message.obj;
          onLayerLoaded((Layer) source);
          // When the loaded layer is the first layer, its load also completes map initialization,
          // and INITIALIZED is reported before LAYER_LOADED.
          if (checkLayerLoaded((Layer) source, 1)) {
            MapView.this.onInitialized();

            if (statusChangedListener != null) {
              statusChangedListener.onStatusChanged(MapView.this,
                  OnStatusChangedListener.STATUS.INITIALIZED);
            }

          }

          // Option centering applies to an OSM layer, or to a tiled layer whose URL is one of the
          // option map type's URLs.
          if (MapView.this.mapOptions != null
              && source instanceof TiledServiceLayer) {
            TiledServiceLayer ti = (TiledServiceLayer) source;
            if (MapView.this.mapOptions.mapType == MapOptions.MapType.OSM) {
              MapView.this.centerOnOptions(ti);
            } else {
              String[] base = MapView.this.mapOptions.mapType.getUrls();

              for (String url : base) {
                if (ti.getUrl().equals(url)) {
                  MapView.this.centerOnOptions(ti);
                }
              }
            }
          }

          result = notifyStatusWithObject(status, source);
          break;
        case INITIALIZATION_FAILED:
          // dispatchStatus puts the MapView itself in obj, so only map-level failures take this
          // branch; the compare-and-set keeps an already initialized state.
          if (message.obj == MapView.this) {
            surface.initState.compareAndSet(0, -1);
            result = notifyStatusWithObject(status, MapView.this);
            break;
          }
          // a failure reported by a layer is handled as a layer loading failure
        case LAYER_LOADING_FAILED:
          Object obj = message.obj;
          result = notifyStatus(status, obj);
          onLayerInitialized((Layer) obj);

          break;
        default:
          break;
      }

      return result;
    }
  });

  /**
   * The surface zooms first, then preAction runs. preActionPending makes onAnimationFinished send
   * the matching postAction with the same x, y and scale.
   */
  private void zoomAndNotify(float sx, float sy, double sc, boolean anim) {
    stopAutoPan();
    if (surface.zoomAt(sc, sx, sy, anim)) {
      refreshCallout();
    }
    if (null != zoomListener) {

      preActionPending = true;
      preActionX = sx;
      preActionY = sy;
      preActionScale = sc;
      zoomListener.preAction(sx, sy, sc);
    }
  }

  OnZoomListener zoomListener = null;

  OnPanListener panListener = null;

  OnLongPressListener longPressListener = null;

  OnPinchListener pinchListener = null;

  OnSingleTapListener singleTapListener = null;

  OnStatusChangedListener statusChangedListener = null;

  /**
   * <code>preActionPending</code> indicates whether any pre-feedback action is
   * pending an explicit post feedback action.
   */
  boolean preActionPending = false;

  private void pinchNoop(float cx, float cy, float ratio) {
    // no operation
  }

  private void pinchZoom(float cx, float cy, float ratio, double angle,
      boolean rotationAllowed) {
    stopAutoPan();
    // Rotation needs both the gesture's permission and allowRotationByPinch. Zooming always uses
    // the stored pinch center.
    if (rotationAllowed && allowRotationByPinch) {
      surface.zoomAt(ratio, pinchCenterX, pinchCenterY, false);
      surface.setOrientationAt(surface.getOrientation() + angle, pinchCenterX,
          pinchCenterY, false);
    } else {
      surface.zoomAt(ratio, pinchCenterX, pinchCenterY, false);

    }
  }

  /**
   * Initialize the MapView's listeners, attributes, callout and logo view.
   * 
   * @param context
   *          Context of the MapView being created.
   */
  private void initView(Context context, AttributeSet attributes) {
    if (isInEditMode()) {
      return;
    }

    setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);
    setAnimationCacheEnabled(false);
    setOnTouchListener(new MapOnTouchListener(context, this));
    // The hierarchy listener keeps logoView in front of every child added later.
    setOnHierarchyChangeListener(this);
    setBackgroundColor(Color.DKGRAY);
    // Attributes are read first because they set calloutStyle, which the callout uses next.
    applyAttributes(attributes);
    getCallout();
    if (calloutStyle != -1) {
      callout.setStyle(calloutStyle);
    }

    logoView = new MapLogoView(getContext());
    addView(logoView);
  }

  private void applyAttributes(AttributeSet set) {
    if (set == null) {
      return;
    }

    double x = Double.NaN;
    double y = Double.NaN;

    boolean baseLayerSet = false;

    String mapType = null;
    int zoomLevel = UNSET;

    for (int i = 0; i < set.getAttributeCount(); ++i) {
      if ("initExtent".compareToIgnoreCase(set.getAttributeName(i)) == 0) {
        String value = set.getAttributeValue(i);
        if (value != null) {
          value = value.trim();
          if (value.length() > 0) {
            String[] bounds = value.split(" ");
            try {
              // numberFormat uses the English locale, so attribute values parse with '.' as the
              // decimal separator on any device. For example, "-120.5 30 -110 40" is left, bottom,
              // right, top.
              double left = numberFormat.parse(bounds[0]).doubleValue();
              double bottom = numberFormat.parse(bounds[1]).doubleValue();
              double right = numberFormat.parse(bounds[2]).doubleValue();
              double top = numberFormat.parse(bounds[3]).doubleValue();
              Envelope extent = new Envelope(left, bottom, right, top);
              extent.normalize();
              setExtent(extent, 0);
            } catch (ParseException ex) {
              android.util.Log.e("ArcGIS",
                  "Can not parse MapView.initExtent from xml", ex);
            }

          }
        }
      } else if ("gpsSymbol".equalsIgnoreCase(set.getAttributeName(i))) {
        int resId = set.getAttributeResourceValue(i, -1);
        if (resId != -1) {
          gpsSymbol = getContext().getResources().getDrawable(resId);
        }
      } else if ("calloutStyle".equalsIgnoreCase(set.getAttributeName(i))) {
        // set the style of the map callout
        calloutStyle = set.getAttributeResourceValue(i, -1);
      } else if ("url".equalsIgnoreCase(set.getAttributeName(i))) {
        loadWebMap(null, null, set.getAttributeValue(i), null);
        baseLayerSet = true;
      } else if ("appId".equalsIgnoreCase(set.getAttributeName(i))) {
        appId = set.getAttributeValue(i);
      } else if ("mapoptions.maptype".equalsIgnoreCase(set.getAttributeName(i))) {
        mapType = set.getAttributeValue(i);
      } else if ("mapoptions.center".equalsIgnoreCase(set.getAttributeName(i))) {
        String value = set.getAttributeValue(i);
        if (value != null) {
          value = value.trim();
          if (value.length() > 0) {
            String[] bounds = value.split(" ");
            try {
              x = numberFormat.parse(bounds[0]).doubleValue();
              y = numberFormat.parse(bounds[1]).doubleValue();
            } catch (ParseException ex) {
              android.util.Log.e("ArcGIS",
                  "Can not parse MapView.initExtent from xml", ex);
            }
          }
        }
      } else if ("mapoptions.zoomlevel".equalsIgnoreCase(set.getAttributeName(i))) {
        zoomLevel = set.getAttributeIntValue(i, -1);
      }
    }

    // The map type attribute is used only when no "url" attribute loaded a web map. The center
    // applies only when both of its numbers parsed, and the zoom only when that attribute is
    // present.
    if (!baseLayerSet && !TextUtils.isEmpty(mapType)) {

      MapOptions options = new MapOptions(MapOptions.MapType.fromString(mapType));

      if (!Double.isNaN(x) && !Double.isNaN(y)) {
        options.setCenter(x, y);
      }

      if (zoomLevel != UNSET) {
        options.setZoom(zoomLevel);
      }

      this.mapOptions = options;
      addOptionLayers();
    }
  }

  private void centerOnOptions(TiledServiceLayer layer) {
    if (mapOptions != null && !mapOptions.skipCenter) {

      int zoom = mapOptions.zoomLevel;
      // The zoom is clamped to the last tile level. For example, zoom 25 on a layer with 20 levels
      // becomes 19.
      if (zoom > layer.getTileInfo().getLevels() - 1) {
        zoom = layer.getTileInfo().getLevels() - 1;
      }
      centerAndLevel(layer, mapOptions.centerLatitude, mapOptions.centerLongitude, zoom);
    }
  }

  private void centerAndLevel(TiledServiceLayer layer, final double x,
      final double y, int level) {
    // x is the latitude and y the longitude, so the WGS84 point is built as (longitude, latitude)
    // and then projected into the map's spatial reference.
    Point p = new Point(y, x);
    p = (Point) GeometryEngine.project(p,
        SpatialReference.create(SpatialReference.WKID_WGS84),
        this.getSpatialReference());
    this.centerAt(p, false);
    // The resolution is taken from the tile level, so the level must lie within 0 and levels - 1.
    this.setResolution(layer.getTileInfo().getResolutions()[level]);
  }

  private void hideKmlLayers(KMLLayer kmlLayer) {
    kmlLayer.setVisible(false);
    if (kmlLayer.getLayers() != null && kmlLayer.getLayers().length > 0) {
      for (Layer childLayer : kmlLayer.getLayers()) {
        if (childLayer instanceof KMLLayer) {
          // Recurses into nested KML layers so that the whole tree is hidden.
          hideKmlLayers((KMLLayer) childLayer);
        }
      }

    }
  }

  private void checkWebMap(WebMap webMap) {
    if (webMap == null) {
      throw new IllegalArgumentException(WEBMAP_NULL_MESSAGE);
    }
  }

  /**
   * Set the spatial reference and map extent of the <tt>MapView</tt> instance.
   * 
   * @param spatialReference
   *          spatialReference of the <tt>MapView</tt> to be set.
   * @param extent
   *          the initial extent of the <tt>MapView</tt>.
   */
  private boolean setSpatialExtent(SpatialReference spatialReference,
      Envelope extent) {
    boolean set = false;
    if (surface != null && spatialReference != null && extent != null) {
      set = surface.setSpatialReference(spatialReference, extent);
    }
    return set;
  }

  private void noopPan(float x, float y) {
    // no operation
  }

  @Override
  public LayoutParams generateLayoutParams(AttributeSet atributes) {
    return new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
  }

  private void panByMotion(MotionEvent start, MotionEvent end,
      float velocityX, float velocityY, boolean animate) {
    stopAutoPan();
    float duration = end.getEventTime() - start.getEventTime();
    final float scrollRatio = 1000;
    float x1 = start.getX();
    float y1 = start.getY();
    // Fling velocity is in pixels per second and duration is in milliseconds, hence the division
    // by 1000. For example, 2000 px/s over 150 ms pans 300 px.
    float dx = velocityX / scrollRatio * duration;
    float dy = velocityY / scrollRatio * duration;
    if (surface == null || isRecycled()) {
      return;
    }

    boolean refreshGraphics = false;
    if (panListener == null) {
      refreshGraphics = surface.pan(dx, dy, animate);
    } else {
      // A fling reaches the pan listener as one complete move followed by a pointer-up sequence.
      float x2 = dx + x1;
      float y2 = dy + y1;
      panListener.prePointerMove(x1, y1, x2, y2);

      refreshGraphics = surface.pan(dx, dy, animate);

      panListener.postPointerMove(x1, y1, x2, y2);
      panListener.prePointerUp(x1, y1, x2, y2);
      panListener.postPointerUp(x1, y1, x2, y2);
    }
    if (refreshGraphics) {
      refreshCallout();
    }
  }

  private void addOptionLayers() {
    if (mapOptions.mapType == MapOptions.MapType.OSM) {
      // explicitly use the Open Street Map layer
      Layer layer = new OpenStreetMapLayer();

      addLayer(layer, 0);
      layer.setWebMapBaselayer(true);

    } else {

      for (String url : mapOptions.mapType.getUrls()) {
        Layer layer = new ArcGISTiledMapServiceLayer(url);
        // Each URL is inserted at index 0, so later URLs end up below earlier ones. The base layer
        // flag lets setMapOptions and switchBaseMap remove these layers later.
        addLayer(layer, 0);
        layer.setWebMapBaselayer(true);
      }
    }
  }

  /**
   * hide the callout on the UI thread
   */
  final void refreshCallout() {
    if (callout != null && callout.isShowing()) {
      // callout.hide must run on the UI thread. hideCallout also sets needsCalloutRefresh so the
      // callout comes back after the animation.
      if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
        hideCallout();
      } else {
        post(new Runnable() {

          @Override
          public void run() {
            hideCallout();
          }
        });
      }
    }
  }

  final void hideCallout() {
    this.callout.hide();
    needsCalloutRefresh = true;
  }

  private void updateLogoVisibility() {
    Layer[] layers = getLayers();
    boolean showBingLogo = true;
    if (layers != null && layers.length > 0) {
      for (Layer layer : layers) {
        if (layer instanceof BingMapsLayer) {
          showBingLogo = false;
          break;
        }
      }
      if (showBingLogo && logoView != null) {
        logoView.setBingLogoShown(false, null);
      }
    }
  }

  private void applyPendingExtent() {
    if (surface == null) {
      return;
    }

    // The cast drops the fraction, so angles between -1 and 1 degree are not applied here. For
    // example, 0.5 becomes 0.
    if ((int) rotationAngle != 0) {
      surface.setOrientation(rotationAngle, false);
    }

    // initExtent is treated as WGS84 and projected unless the map already uses WGS84.
    if (initExtent != null && !initExtent.isEmpty()) {
      Envelope extent = initExtent;
      SpatialReference source = surface.getSpatialReference();
      if (source != null && source.getID() != SpatialReference.WKID_WGS84) {
        extent = (Envelope) GeometryEngine.project(initExtent,
            SpatialReference.create(SpatialReference.WKID_WGS84), source);
      }

      if (extent != null && !extent.isEmpty()) {
        Point center = extent.getCenter();

        // This needs viewWidth from onSizeChanged. For example, an extent 10000 units wide on a
        // 500 px view gives a resolution of 20.
        double resolution = extent.getWidth() / viewWidth;
        surface.setAnchorResolution(center, resolution, false);
      }
    }
  }

  /**
   * Loads the magnifier images, using the larger ones on high density screens,
   * and hands them to the map surface.
   */
  private void initMagnifier() {
    try {
      BitmapFactory.Options opt = new BitmapFactory.Options();
      opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
      WindowManager wm = (WindowManager) this.getContext().getSystemService(
          Context.WINDOW_SERVICE);
      DisplayMetrics dis = new DisplayMetrics();
      wm.getDefaultDisplay().getMetrics(dis);
      Bitmap mask = decodeMagnifierImage("res/MagnifierMask.png", opt);
      Bitmap content = decodeMagnifierImage("res/Magnifier.png", opt);
      // On screens of 320 dpi or more, the @2x images replace the ones loaded above.
      if (dis.densityDpi >= 320) {
        mask = decodeMagnifierImage("res/MagnifierMask@2x.png", opt);
        content = decodeMagnifierImage("res/Magnifier@2x.png", opt);
      }

      // Failures are only logged; the magnifier then stays uninitialized, and magnifierInitialized
      // remains true.
      if (surface == null || mask == null || content == null) {
        android.util.Log.e("ArcGIS", "fail to initialize Map magnifier.");
      } else {
        surface.initMagnifier(mask, content);
      }
    } catch (Exception e) {
      android.util.Log.e("ArcGIS", "fail to initialize Map magnifier.");

    }

  }

  private Bitmap decodeMagnifierImage(String name, BitmapFactory.Options opt) {
    InputStream in = getClass().getResourceAsStream("/com/esri/android/map/" + name);
    try {
      return BitmapFactory.decodeStream(in, null, opt);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
  }

  private void stopAutoPan() {
    // Any navigation driven by the user or the API turns auto-pan off, so the location display
    // does not pull the map back.
    if (locationDisplayManager != null && locationDisplayManager.isStarted()
        && locationDisplayManager.getAutoPanMode() != LocationDisplayManager.AutoPanMode.OFF) {
      locationDisplayManager.setAutoPanMode(LocationDisplayManager.AutoPanMode.OFF);
    }
  }

  void zoomAtCenter(float factor) {
    stopAutoPan();
    Point center = this.toScreenPoint(this.getCenter());
    if (this.isLoaded() && center != null) {
      double x = center.getX();
      double y = center.getY();
      if (this.surface.zoomAt(factor, (float) x, (float) y, false)) {
        this.refreshCallout();
      }

    }
  }

  void panSurface(float x, float y) {
    if (surface != null) {
      surface.displayMagnifierAt(x, y);
    }
  }

  void pinchStart(float pointX1, float pointY1, float pointX2, float pointY2) {
    // The pinch center is the midpoint of the two pointers. The zoom listener gets preAction with
    // scale 1.0 at the start.
    pinchCenterX = (pointX1 + pointX2) / 2;
    pinchCenterY = (pointY1 + pointY2) / 2;
    if (isLoaded()) {
      if (pinchListener == null) {
        noopPan(pinchCenterX, pinchCenterY);
      } else {
        pinchListener.prePointersDown(pointX1, pointY1, pointX2, pointY2, 1.0);
        noopPan(pinchCenterX, pinchCenterY);
        pinchListener.postPointersDown(pointX1, pointY1, pointX2, pointY2, 1.0);
      }

      if (null != zoomListener) {
        zoomListener.preAction(pinchCenterX, pinchCenterY, 1.0);
      }
    }
  }

  void pinchEnd(float pointX1, float pointY1, float pointX2, float pointY2,
      float ratio) {
    if (isLoaded()) {
      if (pinchListener == null) {
        pinchNoop(pinchCenterX, pinchCenterY, ratio);
      } else {
        pinchListener
            .prePointersUp(pointX1, pointY1, pointX2, pointY2, (double) ratio);
        pinchNoop(pinchCenterX, pinchCenterY, ratio);
        pinchListener
            .postPointersUp(pointX1, pointY1, pointX2, pointY2, (double) ratio);
      }

      if (null != zoomListener) {
        zoomListener.postAction(pinchCenterX, pinchCenterY, ratio);
      }
    }

    // The center is reset after postAction has been sent with it.
    pinchCenterX = 0.0f;
    pinchCenterY = 0.0f;
  }

  void pinchMove(float pointX1, float pointY1, float pointX2, float pointY2,
      float ratio, double angle, boolean rotationAllowed) {
    if (surface != null) {
      // The center is recomputed on every move, so the zoom follows the fingers.
      pinchCenterX = (pointX1 + pointX2) / 2;
      pinchCenterY = (pointY1 + pointY2) / 2;
    }

    if (isLoaded()) {
      if (pinchListener == null) {
        pinchZoom(pinchCenterX, pinchCenterY, ratio, angle, rotationAllowed);
      } else {
        pinchListener
            .prePointersMove(pointX1, pointY1, pointX2, pointY2, ratio);
        pinchZoom(pinchCenterX, pinchCenterY, ratio, angle, rotationAllowed);
        pinchListener
            .postPointersMove(pointX1, pointY1, pointX2, pointY2, ratio);
      }
    }
  }

  /**
   * Pans the map by the offset between the two screen points and notifies the
   * pan listener, if any.
   * 
   * @param pointX1
   * @param pointY1
   * @param pointX2
   * @param pointY2
   */
  void panMove(float pointX1, float pointY1, float pointX2, float pointY2,
      boolean animate) {
    // The offset is start minus end, and panOffset negates it. For example, dragging from x 100 to
    // 140 gives -40 and pans the surface by +40.
    float offsetX = pointX1 - pointX2;
    float offsetY = pointY1 - pointY2;
    if (isLoaded()) {
      if (panListener == null) {
        panOffset(offsetX, offsetY, animate);
      } else {
        panListener.prePointerMove(pointX1, pointY1, pointX2, pointY2);
        panOffset(offsetX, offsetY, animate);
        panListener.postPointerMove(pointX1, pointY1, pointX2, pointY2);
      }
    }
  }

  void panOffset(float x, float y, boolean animate) {
    if (x != 0 || y != 0) {

      stopAutoPan();
      CalloutPopupWindow.refreshAll(this);
      surface.pan(-x, -y, animate);
      if (callout != null) {
        callout.calloutView.updatePosition();
        callout.calloutView.refresh();
      }

    }
    // The view is invalidated even when the offset is zero.
    this.postInvalidate();

  }

  void flingMotion(MotionEvent start, MotionEvent end, float velocityX,
      float velocityY, boolean animate) {
    panByMotion(start, end, velocityX, velocityY, animate);

  }

  void onLayerLoaded(Layer kmlLayer) {
    if (kmlLayer != null && kmlLayer instanceof BingMapsLayer) {
      if (handler != null) {
        // The logo is posted to the handler's looper. setBingLogoShown does nothing when a Bing
        // logo is already present.
        handler.post(new Runnable() {
          @Override
          public void run() {
            logoView.setBingLogoShown(true, (BingMapsLayer) kmlLayer);

          }
        });
      }
    }

  }

  void dispatchStatus(OnStatusChangedListener.STATUS status) {
    // Forward the message to live MapView in the message queue.
    Message m = handler.obtainMessage();
    Bundle bundle = new Bundle();
    bundle.putInt("status", status.getValue());
    m.setData(bundle);
    // Setting obj to the MapView marks this as a map-level status for handleMessage.
    m.obj = MapView.this;
    handler.sendMessage(m);
  }

  /**
   * Load the web map, either the given WebMap or the one at the given URL, and
   * initialize the MapView from it.
   * 
   * @param credentials
   * @param sourceLayer
   * @param webMapLoad
   * @param callback
   */
  void loadWebMap(UserCredentials credentials, LayerSource2 sourceLayer,
      Object webMapLoad, OnMapEventListener callback) {
    final WebMapLoadTask2 task = new WebMapLoadTask2(this, sourceLayer,
        callback != null && callback instanceof OnWebMapLoadListener ? (OnWebMapLoadListener) callback
            : null);

    if (surface != null) {

      // A weak reference, so the surface does not keep the load task reachable.
      surface.loadTask = new WeakReference<WebMapLoadTask2>(task);
    }

    if (webMapLoad instanceof WebMap) {
      WebMap webMap = (WebMap) webMapLoad;
      // initExtent is stored before the task runs, so that applyPendingExtent can use it once the
      // map initializes.
      MapView.this.initExtent = webMap.getInitExtent();
      task.execute(webMap);
    } else {

      try {
        WebMap.newInstance(new URL((String) webMapLoad), credentials,
            new CallbackListener<WebMap>() {

              @Override
              public void onError(Throwable e) {

                if (callback != null && callback instanceof OnWebMapLoadListener) {
                  MapLoadAction action = ((OnWebMapLoadListener) callback)
                      .onWebMapLoadError(MapView.this, null, null, null, e,
                          credentials);
                  // CONTINUE_OPEN_WITH_THE_PARAMETER retries with the returned credentials. Each
                  // retry asks the listener again, so loading repeats until it returns another
                  // action.
                  if (action != null && action.getAction() != null) {
                    switch (action.getAction()) {

                      case CONTINUE_OPEN_WITH_THE_PARAMETER:
                        Log
                            .i("ArcGIS",
                                "WebMap Action: CONTINUE_OPEN_WITH_THE_PARAMETER");
                        loadWebMap((UserCredentials) action.getParameter(),
                            sourceLayer, webMapLoad, callback);
                        break;
                      default:
                        Log.i("ArcGIS", "WebMap Action: CANCEL_OPEN");
                        break;
                    }
                  }
                } else {
                  // Without an OnWebMapLoadListener, the failure is reported only as a status
                  // through the handler.
                  onWebMapError(e);
                }

              }

              @Override
              public void onCallback(WebMap webMap) {
                onWebMapLoaded(webMap);

              }

              void onWebMapLoaded(WebMap webMap) {

                MapView.this.initExtent = webMap.getInitExtent();

                task.execute(webMap);
              }
            });
      } catch (MalformedURLException ex) {
        onWebMapError(ex);
      }
    }
  }

  void onWebMapError(Throwable e) {
    // After recycling, no status is dispatched and nothing is logged.
    if (isRecycled()) {
      return;
    }
    dispatchStatus(OnStatusChangedListener.STATUS.fromInt(-3000));
    Log.e("ArcGIS", "Can not init the MapView from the given WebMap", e);
  }

  void setSurfaceActive(boolean active) {
    if (surface != null) {
      surface.setInteracting(active);
    }
  }

  boolean isIdle() {
    // Returns true when the surface is absent or not animating. While it is animating, the callout
    // is flagged for a refresh afterwards.
    boolean idle = (surface == null) ? false : surface.isAnimating();
    if (idle) {
      needsCalloutRefresh = true;
    }
    return !idle;

  }

  public int addLayer(Layer layer) {

    return addLayer(layer, UNSET);
  }

  /**
   * Adds the layer to the map at the given index. A TiledServiceLayer gets a
   * tile cache path in the application cache directory.
   * 
   * @param layer
   * @param index
   * @return The index of the added layer, or -1 if it was not added.
   */
  public int addLayer(final Layer layer, final int index) {
    int pos = -1;
    if (null != surface && layer != null) {
      if (layer instanceof TiledServiceLayer) {
        TiledServiceLayer ti = (TiledServiceLayer) layer;
        // The index passed is the layer count before adding, not the layer's final position, and
        // the path is set before the surface takes the layer.
        ti.setCachePath(MapView.getTileCachePath(getContext(), ti,
            surface.mapHandle, surface.getLayers().length));
      }

      // Returns -1 and adds nothing when the surface or the layer is null.
      pos = surface.addLayer(layer, index);

      // Called right away so that a BingMapsLayer gets its logo without waiting for a load
      // message.
      onLayerLoaded(layer);

    }
    return pos;
  }

  public void addLayers(Layer[] layers) {
    if (layers != null) {
      for (Layer layer : layers) {
        addLayer(layer);
      }
    }
  }

  void onInitialized() {

    applyPendingExtent();
  }

  void zoomInAt(float x, float y, boolean animate) {
    if (isLoaded()) {
      zoomAndNotify(x, y, 2, animate);
    }
  }

  void hideMagnifier() {
    if (surface != null) {
      surface.toggleMagnifier(false);
    }
  }

  void zoomOutAt(float x, float y, boolean animate) {
    if (isLoaded()) {
      zoomAndNotify(x, y, 0.5, animate);
    }
  }

  /**
   * Centers the map at the given WGS84 location and zooms to the given level of
   * the first tiled web map base layer. Without such a layer the map is
   * centered and the resolution is multiplied by the given value.
   * 
   * @param x
   *          the latitude of the new center
   * @param y
   *          the longitude of the new center
   * @param zoomLevel
   *          the level of the TiledServiceLayer to zoom to
   */
  public void centerAndZoom(double x, double y, float zoomLevel) {
    double resolution = getResolution();
    // This needs a loaded map with a positive resolution and a zoomLevel above 0.
    if (zoomLevel <= 0 || Double.isNaN(resolution) || resolution <= 0) {
      return;
    }

    final Layer[] layers = getLayers();
    for (Layer layer : layers) {
      if (layer.isWebMapBaselayer() && layer instanceof TiledServiceLayer) {
        TiledServiceLayer ti = (TiledServiceLayer) layer;
        // The fraction is dropped and the level is clamped. For example, 2.7 becomes level 2.
        int zoom = (int) zoomLevel;
        if (zoom > ti.getTileInfo().getLevels() - 1) {
          zoom = ti.getTileInfo().getLevels() - 1;
        }

        centerAndLevel(ti, x, y, zoom);
        return;
      }
    }

    // if no webmap baselayers have been set, then fall back to default behavior
    centerAt(x, y, true);
    // Without a web map tiled base layer, the resolution is multiplied instead. For example, a
    // resolution of 10 with zoomLevel 3 becomes 30.
    resolution = getResolution();
    setResolution(resolution * zoomLevel);
  }

  /**
   * Centers the map at the given WGS84 location.
   * 
   * @param x
   *          the latitude of the new center
   * @param y
   *          the longitude of the new center
   * @param animate
   *          set whether to animate the resulting pan into the next point of
   *          interest
   */
  public void centerAt(double x, double y, boolean animate) {
    SpatialReference sr = this.getSpatialReference();
    // The spatial reference is null until the map is loaded, so this does nothing before then. x
    // is the latitude and y the longitude.
    if (sr == null) {
      return;
    }
    Point p;
    if (sr.isWGS84()) {
      p = new Point(y, x);
    } else {
      p = GeometryEngine.project(y, x, this.getSpatialReference());
    }
    this.centerAt(p, animate);
  }

  /**
   * Centers the map at the given point, with option to animating the process.
   * Hides the callout if the map changed.
   * 
   * @param pt
   *          the target Point to center at, in the spatial reference of the
   *          map.
   * @param animate
   *          set whether to animate the resulting pan into the next point of
   *          interest
   */
  public void centerAt(Point pt, boolean animate) {
    if (surface != null) {
      stopAutoPan();
      if (surface.setMapAnchor(pt, animate)) {
        refreshCallout();
      }
    }
  }

  /**
   * create a symbol image based on passed parameters.
   * 
   * @param symbol
   *          the symbol to be converted to bitmap
   * @param geometry
   *          the geometry for the symbol
   * @param textWidth
   * @param hintHeight
   * @param imageHeight
   * @return The Bitmap resource of the symbol
   */
  @Deprecated
  public Bitmap createSymbolImage(Symbol symbol, Geometry geometry,
      int textWidth, int hintHeight, int imageHeight) {
    if (surface == null) {
      throw new UnsupportedOperationException(
          "The method is only supported on layers added to MapView.");
    }

    return surface.createSwatch(symbol, geometry, textWidth, hintHeight,
        imageHeight);
  }

  /**
   * create the symbol images for the Symbols and Geometries.
   * 
   * @param symbols
   *          the symbols to be converted to bitmap
   * @param geometries
   *          the geometries for the symbols
   * @param textWidth
   * @param hintHeight
   * @param imageHeight
   * @return the bitmaps of the symbols
   */
  @Deprecated
  public Bitmap[] createSymbolImages(Symbol[] symbols, Geometry[] geometries,
      int textWidth, int hintHeight, int imageHeight) {
    if (surface == null) {
      throw new UnsupportedOperationException(
          "The method is only supported on layers added to MapView.");
    }

    return surface.createSwatches(symbols, geometries, textWidth, hintHeight,
        imageHeight);
  }

  /**
   * Enable or disable wrap around functionality.
   * 
   * @param enable
   *          <code>true</code> to wrap map around;
   *          <code> false </code> otherwise
   */
  public void enableWrapAround(boolean enable) {

    if (surface != null) {
      surface.setWrapAround(enable);
    }
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      super.finalize();
    } finally {
      // recycle runs even when super.finalize throws.
      recycle();
    }
  }

  public Callout getCallout() {

    if (callout == null) {
      callout = new Callout(this);
      addView(callout.calloutView, new LayoutParams(LayoutParams.FILL_PARENT,
          LayoutParams.FILL_PARENT));
    }
    return callout;
  }

  /**
   * get the center of the displayed content in the spatial reference of the
   * MapView.
   * 
   * @return the center of this MapView, or null if it is not loaded
   */
  public Point getCenter() {

    if (isLoaded()) {
      return surface.getMapAnchor();
    }
    return null;
  }

  public Bitmap getDrawingMapCache(float x, float y, int width, int height) {
    if (x < 0 || y < 0 || width <= 0 || height <= 0) {
      return null;
    }
    Bitmap result = null;
    Bitmap content = surface.captureBitmap(0, 0, getWidth(), getHeight());
    if (content != null) {
      // The requested area is clipped to the view. For example, a 480 px wide view with x 400 and
      // width 200 gives 80.
      int validWidth = (width <= getWidth() - x) ? width : (int) (getWidth() - x);
      int validHeight = (height <= getHeight() - y) ? height : (int) (getHeight() - y);
      if (validWidth > 0 && validHeight > 0) {
        result = Bitmap.createBitmap(content, (int) x, (int) y, validWidth, validHeight);
      }
    }
    return result;
  }

  /**
   * Returns the visible extent of the map as a Polygon.
   */
  public Polygon getExtent() {

    if (surface != null) {
      return surface.getExtentPolygon();
    }
    return null;
  }

  public Grid getGrid() {

    return grid;
  }

  public Layer getLayer(int index) {
    if (surface == null) {
      return null;
    }
    return surface.layers.get(index);
  }

  public Layer getLayerByID(long id) {
    Layer retrieved = null;

    // An id of 0 never matches, and layers with id 0 are skipped. Group layers are searched
    // through their own getLayerByID.
    if (surface != null && id != 0) {
      for (Layer each : getLayers()) {
        long layerID = each.getID();
        if (layerID == 0) {
          continue;
        }

        if (layerID == id) {
          retrieved = each;
          break;
        }

        if (each instanceof GroupLayer) {
          Layer sub = ((GroupLayer) each).getLayerByID(id);
          if (sub != null) {
            retrieved = sub;
            break;
          }
        }
      }
    }

    return retrieved;
  }

  public Layer getLayerByURL(String url) {
    Layer layer = null;
    if (surface == null) {
      return layer;
    }

    for (Layer each : surface.layers) {
      String serviceURL = each.getUrl();
      if (serviceURL == null) {
        continue;
      }

      if (serviceURL.equals(url)) {
        layer = each;
        break;
      }
    }
    return layer;
  }

  /**
   * get MapView's layers
   * 
   * @return Layers
   */
  public Layer[] getLayers() {
    if (surface == null) {
      return null;
    }

    return surface.getLayers();
  }

  public LocationDisplayManager getLocationDisplayManager() {
    if (locationDisplayManager == null) {
      locationDisplayManager = new LocationDisplayManager(this);
    }
    return locationDisplayManager;
  }

  /**
   * Returns the maximum extent of the map; same as getMaxExtent().
   */
  @Deprecated
  public Envelope getMapBoundaryExtent() {

    if (surface != null) {
      return surface.getMaxExtent();
    }
    return null;
  }

  /**
   * Returns the maximum extent of the map as an Envelope.
   */
  public Envelope getMaxExtent() {

    if (surface != null) {
      return surface.getMaxExtent();
    }
    return null;
  }

  @Deprecated
  public double getMaxResolution() {
    return surface.getMaxResolution();
  }

  /**
   * To get the maximum viewing scale of the MapView that has been set.
   * 
   * @return maximum viewing scale of the MapView, or <code>0</code> if the map
   *         has no surface
   */
  public double getMaxScale() {
    if (surface != null) {
      return surface.getMaxScale();
    }
    return 0;
  }

  @Deprecated
  public double getMinResolution() {
    return surface.getMinResolution();
  }

  /**
   * To get the minimum viewing scale of the MapView that has been set.
   * 
   * @return minimum viewing scale of the MapView, or <code>0</code> if the map
   *         has no surface
   */
  public double getMinScale() {
    if (surface != null) {
      return surface.getMinScale();
    }
    return 0;
  }

  public OnLongPressListener getOnLongPressListener() {
    return longPressListener;
  }

  public OnPanListener getOnPanListener() {
    return panListener;
  }

  public OnPinchListener getOnPinchListener() {
    return pinchListener;
  }

  public OnSingleTapListener getOnSingleTapListener() {
    return singleTapListener;
  }

  public OnStatusChangedListener getOnStatusChangedListener() {
    return statusChangedListener;
  }

  public OnZoomListener getOnZoomListener() {
    return zoomListener;
  }

  /**
   * <code>getResolution</code> will return {@link Double}.NaN If the map is not
   * initialized.
   * 
   * @return the resolution of the MapView
   */
  public double getResolution() {
    if (isLoaded()) {
      return surface.getResolution();
    }
    return Double.NaN;
  }

  /**
   * To get the rotation angle of MapView's content.
   * 
   * @return the rotation angle of MapView's content, or 0 if the map has no
   *         surface
   */
  public double getRotationAngle() {
    if (surface == null) {
      return 0.0;
    }

    return surface.getOrientation();
  }

  /**
   * get MapView current scale.
   * 
   * @see #getResolution()
   * 
   * @return MapView's current scale or zero if the map has no surface.
   */
  public double getScale() {
    if (surface == null) {
      return 0.0;
    }

    return surface.getScale();
  }

  /**
   * Returns the spatial reference of the MapView.
   * 
   * @return the spatial reference of the MapView, or null if it is not loaded
   */
  public SpatialReference getSpatialReference() {
    if (isLoaded()) {
      return surface.getSpatialReference();
    } else {
      return null;
    }
  }

  /**
   * To query whether zooming with one finger is allowed.
   * 
   * @see #setAllowOneFingerZoom(boolean)
   */
  public boolean isAllowOneFingerZoom() {
    return allowOneFingerZoom;
  }

  /**
   * To query the assertion of allowing the map to be rotated by pinching.
   * 
   * @see #setAllowRotationByPinch(boolean)
   */
  public boolean isAllowRotationByPinch() {
    return allowRotationByPinch;
  }

  public boolean isLoaded() {
    if (surface == null) {
      return false;
    } else {
      return surface.isReady();
    }
  }

  public boolean isRecycled() {
    try {
      // Any exception while checking is treated as recycled.
      return surface == null || surface.releasing.get();
    } catch (Exception ex) {
    }
    return true;
  }

  public boolean isShowMagnifierOnLongPress() {
    return showMagnifierOnLongPress;
  }

  @Override
  public void onChildViewAdded(View parent, View child) {

    this.bringChildToFront(logoView);

  }

  @Override
  public void onChildViewRemoved(View parent, View child) {
    // do nothing

  }

  @Override
  protected void onDetachedFromWindow() {

    // Location display stops before the view detaches from its window.
    if (locationDisplayManager != null && locationDisplayManager.isStarted()) {
      locationDisplayManager.stop();
    }

    super.onDetachedFromWindow();

    if (surface.isReady()) {
      // Iteration holds the layers lock, so other code that locks the list cannot change it
      // meanwhile. Feature layer bitmaps are cleared and KML trees are hidden.
      synchronized (surface.layers) {
        for (Layer layer : surface.layers) {
          if (layer instanceof ArcGISFeatureLayer) {
            // clean up the Bitmap resources when certain MapView
            // detached.
            ((ArcGISFeatureLayer) layer).clear();
          }

          if (layer instanceof KMLLayer) {
            hideKmlLayers((KMLLayer) layer);
          }
        }
      }
    }
  }

  @Override
  protected void onLayout(boolean change, int l, int t, int r, int b) {

    final int childCount = super.getChildCount();
    for (int i = 0; i < childCount; ++i) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        // All visible children are stacked at the padded top-left corner at their measured size.
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = left + child.getMeasuredWidth();
        int bottom = top + child.getMeasuredHeight();
        child.layout(left, top, right, bottom);
      }
    }
  }

  @Override
  protected void onMeasure(int wSpec, int hSpec) {
    int childCount = getChildCount();
    for (int i = 0; i < childCount; ++i) {
      View v = getChildAt(i);
      if (v.getVisibility() != GONE) {
        measureChild(v, wSpec, hSpec);
      }
    }

    int width = 0;
    int height = 0;
    width += getPaddingLeft() + getPaddingRight();
    height += getPaddingTop() + getPaddingBottom();
    // Children do not contribute to this size; it comes from the padding and the measure spec.
    setMeasuredDimension(resolveSize(width, wSpec),
        resolveSize(height, hSpec));

  }

  @Override
  protected void onSizeChanged(int w, int h, int ow, int oh) {

    // The halves are the zoom center for zoomin and zoomout. For example, 480x800 gives 240, 400.
    halfWidth = w / 2;
    halfHeight = h / 2;
    viewWidth = w;
    viewHeight = h;
  }

  /**
   * Pause the MapView until {@link #unpause() unpause()} is called.
   * <p>
   * Typically this is invoked when the Activity containing the MapView is
   * paused.
   */
  public void pause() {

    if (locationDisplayManager != null && locationDisplayManager.isStarted()) {
      locationDisplayManager.pause();
    }

    if (surface != null && surface.isReady()) {
      surface.setPaused(false);
    }

  }

  /**
   * Releases the resources retained in the MapView.
   */
  public void recycle() {

    if (locationDisplayManager != null) {
      locationDisplayManager.shutdown();
    }
    if (surface != null) {
      surface.finalize();
    }
  }

  public void removeAll() {

    if (surface != null) {
      surface.removeAllLayers();
      if (logoView != null) {
        logoView.setBingLogoShown(false, null);
      }
    }
  }

  public void removeLayer(int index) {

    if (surface != null) {
      surface.removeLayerAt(index);
      updateLogoVisibility();
    }
  }

  /**
   * <code>removeLayer(Layer layer)</code> method will search for <i>layer</i>
   * in map layers and remove it if found. <i>layer</i> must be a layer of the
   * current map, or a RuntimeException is thrown.
   * 
   * @param layer
   *          the layer to be removed.
   */
  public void removeLayer(Layer layer) {

    if (surface != null) {
      // A layer that is not in the map throws instead of being ignored.
      int located = surface.layers.indexOf(layer);
      if (located < 0) {
        throw new RuntimeException(
            "The layer is not a sub-layer of the current map.");
      }
      surface.removeLayerAt(located);

      updateLogoVisibility();
    }
  }

  /**
   * Set MapView state to the specified String created by
   * {@link #retainState() retainState()}.
   * 
   * @param state
   */
  public void restoreState(String state) {
    if (state == null || state.trim().length() <= 0) {
      return;
    }

    boolean stateChanged = false;
    String[] bounds = state.split(" ");
    // The state must have exactly five space-separated tokens, "x y resolution gpsOn mode", as
    // written by retainState. "NaN" tokens parse and skip that part.
    if (bounds == null || bounds.length != 5) {
      return;
    }

    double x = Double.parseDouble(bounds[0]);
    double y = Double.parseDouble(bounds[1]);
    double z = Double.parseDouble(bounds[2]);
    int gpsOn = Integer.parseInt(bounds[3]);

    if (gpsOn == 1) {
      // A fresh manager is started with the mode stored at that index of AutoPanMode.values().
      locationDisplayManager = new LocationDisplayManager(this);

      locationDisplayManager.setAutoPanMode(LocationDisplayManager.AutoPanMode
          .values()[Integer.parseInt(bounds[4])]);
      locationDisplayManager.start();
    }
    if (!Double.isNaN(x) && !Double.isNaN(y)) {
      centerAt(new Point(x, y), false);
      stateChanged = true;
    }

    if (null != surface && !Double.isNaN(z)) {
      surface.setResolution(z, false);
      stateChanged = true;
    }

    // A restored state rebuilds mapOptions from its map type alone.
    if (stateChanged == true && this.mapOptions != null) {
      this.mapOptions = new MapOptions(this.mapOptions.mapType);
    }
  }

  /**
   * Retain the MapView state in order to restore MapView to the retained state
   * by {@link #restoreState(String) restoreState(String)}. The center, the
   * resolution, the location display status and the auto-pan mode are saved.
   * 
   * @return a String representing MapView state, or an empty String if the
   *         MapView is not loaded
   */
  public String retainState() {
    String state = "";

    if (isLoaded()) {
      StringBuilder builder = new StringBuilder();
      Point anchor = getCenter();
      if (anchor != null && !anchor.isEmpty()) {
        SpatialReference sr = getSpatialReference();
        if (sr != null) {

          // Normalizing puts a wrapped-around center back within the central meridian range.
          anchor = (Point) GeometryEngine.normalizeCentralMeridian(anchor, sr);
        }
        builder.append(anchor.getX());
        builder.append(" ");
        builder.append(anchor.getY());
      } else {
        // NaN placeholders keep the five-token format even without a center or resolution.
        builder.append(Double.NaN);
        builder.append(" ");
        builder.append(Double.NaN);
      }
      builder.append(" ");

      double resolution = getResolution();
      if (Double.isNaN(resolution) || resolution <= 0) {
        builder.append(Double.NaN);
      } else {
        builder.append(resolution);
      }
      builder.append(" ");
      LocationDisplayManager.AutoPanMode mode;

      if (locationDisplayManager != null && locationDisplayManager.isStarted()) {
        builder.append(1);
        builder.append(" ");
        mode = locationDisplayManager.getAutoPanMode();
      } else {
        builder.append(0);
        builder.append(" ");
        mode = LocationDisplayManager.AutoPanMode.OFF;
      }
      builder.append(mode.getValue());

      state = builder.toString();
    }
    return state;
  }

  public void setAllowMagnifierToPanMap(boolean allow) {
    // The magnifier is initialized only once, on the first enable. The flag is set first, so a
    // failed initialization is not retried.
    if (magnifierInitialized == false && allow == true) {
      magnifierInitialized = true;
      initMagnifier();
    }
    allowMagnifierToPanMap = allow;
  }

  /**
   * Set whether zooming with one finger is allowed. <code>true</code> by
   * default.
   * 
   * @param allow
   */
  public void setAllowOneFingerZoom(boolean allow) {
    allowOneFingerZoom = allow;
  }

  /**
   * Set flag to determine if map is rotated by pinch.
   * <p>
   * <code>false</code> by default.
   * </p>
   * 
   * @param allow
   *          whether the MapView is allowed to be rotated by a two pointer
   *          pinching.
   */
  public void setAllowRotationByPinch(boolean allow) {

    allowRotationByPinch = allow;
  }

  /**
   * Shows or hides the Esri logo on the MapView.
   * 
   * @param visible
   */
  public void setEsriLogoVisible(final boolean visible) {
    if (handler != null) {
      // Logo changes run on the handler's looper, which belongs to the thread that built the view.
      handler.post(new Runnable() {
        @Override
        public void run() {
          logoView.setEsriLogoShown(visible);
        }
      });
    }
  }

  /**
   * Sets the MapView extent to the given geometry without padding, animated.
   * 
   * @param extent
   *          the Geometry of the new extent.
   * @see #setExtent(Geometry, int)
   */
  public void setExtent(Geometry extent) {
    setExtent(extent, 0);
  }

  /**
   * Sets the MapView extent to the given geometry, animated.
   * 
   * @param extent
   *          the Geometry of the new extent.
   * @param padding
   *          the padding size around the map extent in unit of pixels.
   */
  public void setExtent(Geometry extent, int padding) {
    setExtent(extent, padding, true);
  }

  /**
   * Sets the MapView extent to the given geometry.
   * 
   * @param extent
   *          the Geometry of the new extent.
   * @param padding
   *          the padding size around the map extent in unit of pixels.
   * @param animate
   *          whether to add animation
   * 
   * @see #setExtent(Geometry, int)
   */
  public void setExtent(Geometry extent, int padding, boolean animate) {
    if (surface != null) {
      stopAutoPan();
      if (surface.zoomToGeometry(extent, padding, animate)) {
        refreshCallout();
      }
    }
  }

  public void setMapBackground(int startColor, int endColor, float flatness,
      float radius) {
    if (surface != null) {
      surface.setBackground(startColor, endColor, flatness, radius);
    }
  }

  /**
   * Replaces the web map base layers with the layers of the requested MapType.
   * 
   * @param mapOptions
   *          and instance of MapOptions
   * 
   * @return true if the map is loaded and in Web Mercator projection and the
   *         layers were replaced
   */
  public boolean setMapOptions(MapOptions mapOptions) {
    if (!isLoaded() || mapOptions == null || mapOptions.mapType == null) {
      return false;
    }
    SpatialReference sr = this.getSpatialReference();
    // Only maps in Web Mercator auxiliary sphere accept option layers.
    if (sr.getID() != SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE) {
      return false;
    }
    this.mapOptions = mapOptions;
    Layer[] layers = this.getLayers();
    for (Layer layer : layers) {
      // Every layer flagged as a web map base layer is replaced, including reference layers added
      // by a basemap switch.
      if (layer.isWebMapBaselayer()) {
        this.removeLayer(layer);
      }
    }
    addOptionLayers();
    return true;
  }

  public void setMaxExtent(Envelope boundary) {

    if (surface != null) {
      surface.setMaxExtent(boundary);
    }
  }

  @Deprecated
  public void setMaxResolution(double minMapScaleRes) {
    surface.setMaxResolution(minMapScaleRes);
  }

  /**
   * To set the maximum viewing scale of the MapView. Values not greater than
   * zero are ignored.
   * 
   * @param minMapScale
   */
  public void setMaxScale(double minMapScale) {
    if (surface != null && minMapScale > 0) {
      surface.setMaxScale(minMapScale);
    }
  }

  @Deprecated
  public void setMinResolution(double pixelMapScaleRes) {
    surface.setMinResolution(pixelMapScaleRes);
  }

  /**
   * To set the minimum viewing scale of the MapView. Values not greater than
   * zero are ignored.
   * 
   * @param minMapScale
   *          the minimum map viewing scale
   */
  public void setMinScale(double minMapScale) {
    if (surface != null && minMapScale > 0) {
      surface.setMinScale(minMapScale);
    }
  }

  public void setOnLongPressListener(OnLongPressListener listener) {
    longPressListener = listener;
  }

  public void setOnPanListener(OnPanListener listener) {
    panListener = listener;
  }

  public void setOnPinchListener(OnPinchListener listener) {
    pinchListener = listener;
  }

  public void setOnSingleTapListener(OnSingleTapListener listener) {
    singleTapListener = listener;
  }

  public void setOnStatusChangedListener(OnStatusChangedListener listener) {
    statusChangedListener = listener;
  }

  public void setOnZoomListener(OnZoomListener listener) {
    zoomListener = listener;
  }

  /**
   * Sets the resolution of the MapView, animated. NaN values are ignored. Hides
   * the callout if the map changed.
   * 
   * @param resolution
   *          the resolution value
   */
  public void setResolution(double resolution) {

    if (!Double.isNaN(resolution) && null != surface) {

      stopAutoPan();
      if (surface.setResolution(resolution, true)) {
        refreshCallout();
      }
    }

  }

  /**
   * To rotate MapView's content by the specified angle, animated.
   * 
   * @param angle
   *          MapView content rotation angle
   * @see #getRotationAngle()
   */
  public void setRotationAngle(double angle) {
    setRotationAngle(angle, true);
  }

  /**
   * Rotate the MapView by the specified angle about the given screen point.
   * Hides the callout if the map changed.
   * 
   * @param angle
   *          MapView content rotation angle
   * @param pointX
   * @param pointY
   */
  public void setRotationAngle(double angle, float pointX, float pointY) {
    // The angle is stored even without a surface, so applyPendingExtent can apply it later.
    this.rotationAngle = angle;
    if (this.surface != null) {
      if (this.surface.setOrientationAt(angle, pointX, pointY, true)) {
        refreshCallout();
      }
    }

  }

  public void setRotationAngle(double rotationAnle, Point center,
      boolean animation) {
    this.rotationAngle = rotationAnle;

    if (surface != null) {
      double curAngle = getRotationAngle();
      if (animation && isLoaded()) {// if map is loaded

        // A difference of 0.01 or less only recenters. A larger one recenters and then rotates,
        // animated, and does nothing when the map has no valid center.
        if (Math.abs(curAngle - rotationAnle) > 0.01) { // and angle diff is
          // that big

          Point anchor = this.getCenter();
          if (anchor != null && !anchor.isEmpty() // and center point is valid
              && surface != null
              && !this.isRecycled()) { // and map is not being recycled

            this.centerAt(center, true);// center at the point
            this.setRotationAngle(rotationAnle);// rotate to new degree

          }
        } else {
          this.centerAt(center, true);
        }
      } else {// not using animation or map is not loaded

        this.centerAt(center, false);
        this.setRotationAngle(rotationAnle, false);
      }
    }
  }

  /**
   * Rotate the MapView by the specified angle. Hides the callout if the map
   * changed.
   * 
   * @param angle
   *          MapView content rotation angle
   * @param animation
   *          whether to animate the rotation
   */
  public void setRotationAngle(double angle, boolean animation) {
    this.rotationAngle = angle;
    if (this.surface != null && !this.isRecycled()) {
      if (surface.setOrientation(angle, animation)) {
        refreshCallout();
      }
    }
  }

  /**
   * Sets the scale of the MapView, animated.
   * 
   * @param scale
   */
  public void setScale(double scale) {

    setScale(scale, true);
  }

  /**
   * 
   * @param scale
   * @param animation
   */
  public void setScale(double scale, boolean animation) {
    if (!Double.isNaN(scale) && null != surface) {

      stopAutoPan();
      if (surface.setScale(scale, animation)) {
        refreshCallout();
      }
    }
  }

  /**
   * Set whether a magnifier is shown on long press.
   */
  public void setShowMagnifierOnLongPress(boolean showMagnifierOnLongPress) {
    if (magnifierInitialized == false && showMagnifierOnLongPress == true) {
      magnifierInitialized = true;
      initMagnifier();
    }
    this.showMagnifierOnLongPress = showMagnifierOnLongPress;
  }

  /**
   * Swaps in the new basemap after checking that its spatial reference matches
   * the one of the map. A pending switch is cancelled.
   * 
   * @param baseMap
   *          contains the configuration for the new basemap
   * @param portal
   *          the portal connection
   * @param listener
   *          called on a base map completion wherein an error can be returned.
   * 
   * @return a Future representing pending completion of the task. It yields
   *         false if the basemap has no layers or its spatial reference does
   *         not match, true if the new layers are being added.
   */
  public Future switchBaseMap(final BaseMap baseMap, final Portal portal,
      final OnBaseMapSwitchListener listener) {

    if (!isLoaded()) {
      throw new IllegalStateException(BASEMAP_NOT_READY_MESSAGE);
    }

    if (switchFuture != null) {
      // Cancelling with interrupt lets a superseded switch stop at one of its isInterrupted checks
      // before it touches the layers.
      switchFuture.cancel(true);
    }

    // Runs off the UI thread because it blocks in waitForInitialized; any view changes are posted
    // to the handler.
    switchFuture = SharedExecutors.fixedPool
        .submit(new Callable<Boolean>() {
          public Boolean call() throws InterruptedException, ExecutionException {
            Boolean result = false;
            try {
              if (Thread.currentThread().isInterrupted()) {
                // The switch has been interrupted.
                throw new InterruptedException();
              }
              // An empty or missing basemap completes with false and does not call the listener.
              if (baseMap == null || baseMap.getBaseMapLayers() == null
                  || baseMap.getBaseMapLayers().isEmpty()) {
                return result;
              }
              List<Layer> newBaseLayers = null;

              WebMapLayerBuilder builder = new WebMapLayerBuilder(null,
                  MapView.this, portal, false, listener);
              List<WebMapLayer> layers = baseMap.getBaseMapLayers();
              List<WebMapLayer> newBasemapLayers = new ArrayList<WebMapLayer>();
              List<WebMapLayer> referenceLayers = new ArrayList<WebMapLayer>();

              for (WebMapLayer layer : layers) {
                if (layer.isReference()) {
                  referenceLayers.add(layer);
                } else {
                  newBasemapLayers.add(layer);
                }
              }

              newBaseLayers = builder.loadLayers(newBasemapLayers);

              // With no base layers, the spatial reference check is skipped and only the reference
              // layers are swapped in.
              if (!newBaseLayers.isEmpty()) {

                Layer baseLayer = newBaseLayers.get(0);
                baseLayer.waitForInitialized();
                SpatialReference currentSR = baseLayer
                    .getDefaultSpatialReference();
                SpatialReference webmapSR = MapView.this.getSpatialReference();

                // The new base layer has to share the map's spatial reference. On a mismatch, the
                // layer is marked as failed through the map's handler so status listeners hear
                // about it, the switch listener gets the error, and the current layers stay in
                // place.
                if (currentSR == null || !currentSR.equals(webmapSR)) {
                  baseLayer.statusHandler = MapView.this.handler;
                  OnStatusChangedListener.EsriStatusException error = new OnStatusChangedListener.EsriStatusException(
                      -4010);
                  baseLayer
                      .changeStatus(OnStatusChangedListener.STATUS
                          .fromInt(OnStatusChangedListener.STATUS.LAYER_LOADING_FAILED
                              .getValue(), error));

                  if (listener != null) {
                    listener.onBaseMapSwitchCompleted(baseMap, error);
                  }
                  return false;
                }
              }

              final List<Layer> newReferenceLayers = builder
                  .loadLayers(referenceLayers);

              // This second check stops a switch that was cancelled while the reference layers
              // were loading, before anything is posted.
              if (Thread.currentThread().isInterrupted()) {
                // The switch has been interrupted.
                throw new InterruptedException();
              }

              final List<Layer> baseLayers = newBaseLayers;

              MapView.this.handler.post(new Runnable() {

                @Override
                public void run() {
                  // The swap runs on the handler's thread. Every layer flagged as a web map base
                  // layer is removed, reference layers included, before the new ones are added.
                  Layer[] currentLayers = MapView.this.getLayers();

                  if (currentLayers != null) {
                    for (Layer layer : currentLayers) {
                      if (layer.isWebMapBaselayer()) {
                        MapView.this.removeLayer(layer);
                      }
                    }

                  }

                  // Inserting at index 0 in reverse keeps the basemap order. For example, [A, B,
                  // C] is added as C, B, A and ends at indices 0, 1, 2.
                  for (int i = baseLayers.size() - 1; i >= 0; i--) {

                    Layer baseLayer = baseLayers.get(i);
                    MapView.this.addLayer(baseLayer, 0);
                    baseLayer.setWebMapBaselayer(true);
                  }

                  // Reference layers are appended on top and also flagged, so that the next switch
                  // removes them as well.
                  for (Layer layer : newReferenceLayers) {
                    MapView.this.addLayer(layer);
                    layer.setWebMapBaselayer(true);
                  }

                  if (listener != null) {
                    listener.onBaseMapSwitchCompleted(baseMap, null);
                  }

                }
              });

              return true;

            } catch (Exception e) {
              // The listener learns of the failure, and the rethrow makes Future.get report it
              // too.
              if (listener != null) {
                listener.onBaseMapSwitchCompleted(baseMap, e);
              }
              throw e;
            }
          }
        });
    return switchFuture;
  }

  /**
   * Converts a screen point to a location in map coordinates
   * 
   * @param x
   * @param y
   * @return the map point, or null if the map has no surface
   */
  public Point toMapPoint(float x, float y) {
    if (surface == null) {
      return null;
    }
    return surface.screenToMap(x, y);
  }

  /**
   * Converts a screen point to a location in map coordinates.
   * 
   * @param pt
   *          The screen point.
   * @return The map point, or null.
   */
  public Point toMapPoint(Point pt) {

    if (surface != null && pt != null) {
      return surface.toMapPoint(pt);
    }
    return null;
  }

  /**
   * Converts a location in map coordinates to a screen location.
   * 
   * @param pt
   *          The map point.
   * @return Screen point, or null.
   */
  public Point toScreenPoint(Point pt) {

    if (surface != null && pt != null) {
      return surface.mapToScreen(pt);
    }
    return null;
  }

  /**
   * Resume the MapView from the paused state resulting from a invocation of
   * {@link #pause() pause()}.
   */
  public void unpause() {

    if (locationDisplayManager != null && locationDisplayManager.isStarted()) {
      locationDisplayManager.resume();
    }

    if (surface != null && surface.isReady()) {
      surface.resume();
    }
  }

  /**
   * Zooms about the given map point, dividing the current resolution by the
   * factor. If the map is not loaded, it is only centered at the point.
   * 
   * @param mapPoint
   *          the location to zoom at
   * @param factor
   *          the zoom factor
   */
  public void zoomTo(Point mapPoint, float factor) {
    stopAutoPan();

    if (isLoaded()) {
      double res = getResolution();
      if (!Double.isNaN(res) && res > 0) {
        // The resolution is divided by the factor. For example, 20 with factor 2 becomes 10. An
        // unloaded map is only centered.
        res = res / factor;

        if (surface.setAnchorResolution(mapPoint, res, true)) {
          refreshCallout();
        }
      }
    } else {
      this.centerAt(mapPoint, false);

    }
  }

  /**
   * To zoom the MapView to a specified resolution, centering about a specific
   * point.
   * 
   * @param point
   *          The Point where the view is to zoom into.
   * @param resolution
   *          The resolution that the MapView is to be set to.
   */
  public void zoomToResolution(Point point, double resolution) {
    // Centers with animation first, then sets the resolution.
    this.centerAt(point, true);
    this.setResolution(resolution);

  }

  /**
   * To zoom the MapView to a specified scale, centering about a specific point.
   * 
   * @param center
   *          The Point where the view is to zoom into.
   * @param scale
   *          The scale that the MapView scale is to be set to.
   */
  public void zoomToScale(Point center, double scale) {
    if (!Double.isNaN(scale) && null != surface) {

      stopAutoPan();
      if (surface.setScaleAt(scale, center)) {
        refreshCallout();
      }
    }
  }

  /**
   * zoom in by a predefined level
   */
  public void zoomin() {

    zoomin(true);
  }

  /**
   * zoom in about the center of the view by a factor of 2, with a supplied
   * option to animate the process.
   */
  public void zoomin(boolean animate) {

    if (isLoaded()) {
      // Zooms by a factor of 2 about the view center set in onSizeChanged.
      zoomInAt(halfWidth, halfHeight, animate);
    }
  }

  /**
   * zoom out by a predefined level
   */
  public void zoomout() {

    zoomout(true);
  }

  /**
   * zoom out about the center of the view by a factor of 2, with a supplied
   * option to animate the process.
   */
  public void zoomout(boolean animate) {

    if (isLoaded()) {
      // Zooms by a factor of 0.5 about the view center.
      zoomOutAt(halfWidth, halfHeight, animate);
    }
  }
}

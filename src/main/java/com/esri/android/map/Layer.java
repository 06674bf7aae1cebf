package com.esri.android.map;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.android.map.popup.Popup;
import com.esri.android.map.popup.PopupLayer;
import com.esri.android.map.popup.PopupLayoutInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.RuntimeHelper;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Feature;
import com.esri.core.portal.PortalException;
import com.esri.core.portal.WebMapLayer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Base class of map layers, backed by a native layer handle.
 */
public abstract class Layer {
  static {
    // Runs once at class load, before any native method here is called.
    RuntimeHelper.initialize();
  }

  protected volatile long nativeHandle = 0;
  boolean visible = true;
  float opacity = 1f;
  String url;
  int urlHashCode;
  OnStatusChangedListener onStatusChangedListener;
  Map queryUrls = null;  /*key-popup info index, value query url*/
  private double minScale = Double.NaN;
  private double maxScale = Double.NaN;
  private String name;
  private String title;
  private SpatialReference defaultSpatialReference;
  private Envelope fullExtent;
  private volatile boolean recycled = false;
  MapSurface mapSurface = null;

  private final AtomicInteger initState = new AtomicInteger(0);
  private Future initFuture;
  transient Handler statusHandler = null;
  public UserCredentials credentials = null;
  private WeakReference loaderRef;
  private WeakReference layerRef;
  private String webMapLayerId;
  private boolean webMapBaselayer = false;
  private boolean showLegend = true;
  protected Object serviceInfo = null;
  protected Map popUpInfos;
  Layer parent = null;
  private boolean renderNativeResolution = false;
  float renderPixelsPerInch = -1;
  private int mapSurfaceFlags = 0;
  /**
   * Bound to the main looper, so the listener is called on the main thread whichever thread
   * changes the status.
   */
  final transient Handler mainHandler = createHandler();

  /**
   * Creates a new Layer.
   * 
   * @param isDynamic
   *          whether the native layer is created now.
   * 
   */
  protected Layer(boolean isDynamic) {
    // With false, no native layer exists until a subclass sets nativeHandle.
    if (isDynamic)
      nativeHandle = create();
  }

  public Layer() {
    nativeHandle = create();
  }

  /**
   * Adopts an existing native handle; recycle() releases it.
   */
  protected Layer(long nativeLayer) {
    nativeHandle = nativeLayer;
  }

  /**
   * Nothing is sent when the handler is null. Only the status int goes in the bundle; the receiver
   * rebuilds the STATUS from it.
   */
  private void dispatchStatus(Handler h, STATUS s) {
    if (h != null) {
      Message msg = h.obtainMessage();
      Bundle b = new Bundle();
      b.putInt("status", s.getValue());
      msg.setData(b);
      msg.obj = this;
      h.sendMessage(msg);
    }
  }

  /**
   * Walks up to the topmost parent and reads only its flag; intermediate parents are not checked.
   */
  private boolean isRootVisible(Layer parm) {
    Layer l = parm;
    while (l.getParent() != null)
      l = l.getParent();

    return l.showLegend;
  }

  private Handler createHandler() {
    Handler statusHandler;

    statusHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        boolean handled = false;
        if (onStatusChangedListener != null) {
          onStatusChangedListener
              .onStatusChanged(Layer.this,
        STATUS.fromInt(msg.getData().getInt("status")));
          handled = true;
        }

        return handled;
      }
    });

    return statusHandler;
  }

  /**
   * 1 means initialized, -1 failed, 0 not yet settled; only 1 counts in isInitialized.
   */
  private void setInitialized(boolean success) {
    initState.set(success ? 1 : -1);
  }

  Object getServiceInfo() {
    return serviceInfo;
  }

  /**
   * Bind {@code loader} and {@code webMapLayer} to this Layer
   * 
   * @param loader
   *          the {@link WebMapLayerLoader} that loads this Layer.
   * @param webMapLayer
   *          the optional {@link WebMapLayer} that was used to create this
   *          Layer.
   */
  protected void bindWebMapLayer(WebMapLayerLoader loader, WebMapLayer webMapLayer) {
    // Weak references keep this layer from holding the loader or web map layer alive. The ID is
    // copied now so it stays available after the web map layer is collected.
    this.loaderRef = new WeakReference(loader);
    this.layerRef = new WeakReference(webMapLayer);
    if (webMapLayer != null)
      this.webMapLayerId = webMapLayer.getID();
  }

  protected void setServiceInfo(Object info) {
    serviceInfo = info;
  }

  protected void setTitle(String title) {
    this.title = title;
  }

  protected void setWebMapBaselayer(boolean b) {
    this.webMapBaselayer = b;
  }

  /**
   * Runs initLayer on the service executor. A rejected submit is dropped and initFuture keeps its
   * previous value, so waitForInitialized may return at once.
   */
  protected void startInitLayer() {
    try {
      initFuture = getServiceExecutor().submit(new Runnable() {
        @Override
        public void run() {
          Layer.this.initLayer();
        }
      });
    } catch (RejectedExecutionException e) {
      // the executor no longer accepts tasks; ignored
    }
  }

  /**
   * The width is kept even without a surface and forwarded only when positive and a surface is
   * attached.
   */
  void setMapSurfaceFlags(int selectionColorWidth) {
    mapSurfaceFlags = selectionColorWidth;
    if (mapSurface != null && selectionColorWidth > 0)
      mapSurface.setSelectionColorWidth(selectionColorWidth);
  }

  void setShowLegend(boolean show) {
    showLegend = show;
  }

  /**
   * Any status other than INITIALIZED marks initialization failed (-1). The listener always gets
   * the original status through mainHandler, and a failure is also sent to statusHandler as
   * LAYER_LOADING_FAILED carrying the original error.
   */
  protected void changeStatus(STATUS status) {
    setInitialized(status == STATUS.INITIALIZED);

    dispatchStatus(mainHandler, status);

    if (status != STATUS.INITIALIZED)
      dispatchStatus(statusHandler,
          STATUS.fromInt(STATUS.LAYER_LOADING_FAILED.getValue(),
              status.getError()));
  }

  protected abstract long create();

  /**
   * Returns null when no popup info exists for the index. Edit, delete and geometry-update flags
   * can be true only for a PopupLayer.
   */
  public Popup createPopup(MapView view, int index, Feature feature) {
    return createPopup(view, index, feature, null, true);
  }

  public Popup createPopup(MapView view, int index, Feature feature,
      PopupLayoutInfo layoutInfo, boolean popupFlag) {
    ArcGISPopupInfo popupInfo = getPopupInfo(index);
    if (popupInfo == null)
      return null;

    Popup popup = new Popup(view, popupInfo, feature, layoutInfo, popupFlag,
        getCredentials());
    boolean isPopupLayer = this instanceof PopupLayer;
    popup.setEditable(isPopupLayer
        && ((PopupLayer) this).isPopupEditable(feature));
    popup.setDeletable(isPopupLayer
        && ((PopupLayer) this).isPopupDeletable(feature));
    popup.setAllowGeometryUpdate(isPopupLayer
        && ((PopupLayer) this).isPopupAllowGeometryUpdate(feature));
    return popup;
  }

  protected abstract void initLayer();

  /**
   * Values already set through setMinScale or setMaxScale take priority over those passed in; NaN
   * means unset and is never applied.
   */
  protected void initializeMinMaxScale(double minScale, double maxScale) {
    if (!Double.isNaN(this.minScale))
      minScale = this.minScale;
    if (!Double.isNaN(minScale))
      setMinScale(minScale);
    if (!Double.isNaN(this.maxScale))
      maxScale = this.maxScale;
    if (!Double.isNaN(maxScale))
      setMaxScale(maxScale);
  }

  @Override
  protected void finalize() {
    recycle();
  }

  /**
   * Hands out a copy, and setCredentials stores a copy, so callers cannot change the held
   * credentials.
   */
  public UserCredentials getCredentials() {
    return (credentials == null) ? null : credentials.getCopy();
  }

  public SpatialReference getDefaultSpatialReference() {
    return defaultSpatialReference;
  }

  /**
   * In native-resolution mode this is the surface dpi, or 0 without a surface. Otherwise the
   * native value is fetched once and cached; a negative result is fetched again on the next call.
   */
  protected float getDpi() {
    float dpi;
    if (renderNativeResolution) {
      dpi = mapSurface == null ? 0 : mapSurface.getDpi();
    } else {
      if (renderPixelsPerInch < 0)
        renderPixelsPerInch = nativeGetRenderPixelsPerInch(nativeHandle);
      dpi = renderPixelsPerInch;
    }

    return dpi;
  }

  /**
   * @return the extent of the map surface this Layer is on, or null if there
   *         is none.
   */
  public Polygon getExtent() {
    return mapSurface == null ? null : mapSurface.getExtentPolygon();
  }

  /**
   * Gets the full extent of this Layer.
   * 
   * @return the full extent set on this Layer if it is not empty, else the
   *         full extent of the native layer, or null.
   */
  public Envelope getFullExtent() {
    if (fullExtent != null && !fullExtent.isEmpty())
      return fullExtent;

    if (nativeHandle != 0) {
      double[] extent = nativeGetFullExtent(nativeHandle);
      if (extent != null && extent.length == 4)
        return new Envelope(extent[0], extent[1], extent[2], extent[3]);
    }

    return null;
  }

  /**
   * Obtains the height of this Layer in pixels. The height of a Layer is the
   * height of its map surface.
   * 
   * @return the height of this layer in pixels.
   */
  public int getHeight() {
    if (mapSurface == null)
      return 0;

    return mapSurface.getHeight();
  }

  /**
   * Obtains the ID of this Layer.
   * 
   * @return the native handle of this Layer, or zero if there is none.
   */
  public long getID() {
    return nativeHandle;
  }

  protected Envelope getInitialExtent() {
    if (nativeHandle != 0) {
      double[] extent = navtiveGetInitialExtent(nativeHandle);
      if (extent != null && extent.length == 4)
        return new Envelope(extent[0], extent[1], extent[2], extent[3]);
    }
    return null;
  }

  /**
   * @return Returns the maximum scale at which the layer is visible.
   */
  public double getMaxScale() {
    if (nativeHandle == 0)
      return maxScale;

    return nativeGetMaxScale(nativeHandle);
  }

  /**
   * @return Returns the minimum scale at which the layer is visible.
   */
  public double getMinScale() {
    if (nativeHandle == 0)
      return minScale;

    return nativeGetMinScale(nativeHandle);
  }

  /**
   * 
   * @return the name of the layer
   */
  public String getName() {
    return name;
  }

  /**
   * 
   * @return the opacity of the layer.
   */
  public float getOpacity() {
    return opacity;
  }

  public Layer getParent() {
    return parent;
  }

  /**
   * Without a map surface, tasks go to the shared fixed pool.
   */
  protected ExecutorService getPoolExecutor() {
    return (mapSurface == null) ? SharedExecutors.fixedPool
        : mapSurface.taskRunner.poolExecutor;
  }

  public ArcGISPopupInfo getPopupInfo(int index) {
    if (popUpInfos == null)
      return null;
    return (ArcGISPopupInfo) popUpInfos.get(index);
  }
  
  public Map getPopupInfos() {
    return popUpInfos;
  }

  /**
   * 
   * @param layerId
   *            the popup info index.
   * @return Returns the query url for that index, or null.
   */
  public String getQueryUrl(int layerId) {
    if (queryUrls == null)
      return null;
    
    return (String) queryUrls.get(layerId);
  }
  
  public double getResolution() {
    return mapSurface == null ? Double.NaN: mapSurface.getResolution();
  }

  /**
   * Without a map surface, tasks go to the shared bounded pool.
   */
  protected ExecutorService getServiceExecutor() {
    return (mapSurface == null) ? SharedExecutors.boundedPool
        : mapSurface.taskRunner.serviceExecutor;
  }

  /**
   * 
   * @return the spatial reference of the Layer, else null if the Layer is not
   *         on a map surface.
   */
  public SpatialReference getSpatialReference() {
    return mapSurface == null ? null : mapSurface.getSpatialReference();
  }

  /**
   * @return the title of the Layer
   */
  public String getTitle() {
    return title;
  }

  /**
   * Return the URL of the layer, else null if no URL.
   */
  public String getUrl() {
    return url;
  }

  /**
   * @return the url hashcode
   */
  public int getUrlHashCode() {
    return urlHashCode;
  }

  public String getWebMapLayerID() {
    return webMapLayerId;
  }

  /**
   * Obtains the width of this Layer in pixels. The width of a Layer is the
   * width of its map surface.
   * 
   * @return the width of this Layer in pixels.
   */
  public int getWidth() {
    if (mapSurface == null)
      return 0;

    return mapSurface.getWidth();
  }

  public boolean isInitialized() {
    return initState.get() == 1;
  }

  /**
   * Checks if this Layer is recycled or not.
   * 
   * @return true if this Layer has been recycled; false otherwise.
   */
  public boolean isRecycled() {
    return recycled;
  }

  public boolean isRenderNativeResolution() {
    return renderNativeResolution;
  }

  /**
   * Shown only when both this layer and its topmost parent show a legend.
   */
  public boolean isShowLegend() {
    boolean visible = showLegend;

    if (parent != null)
      visible = visible && isRootVisible(parent);

    return visible;
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean isWebMapBaselayer() {
    return webMapBaselayer;
  }

  /**
   * Without a bound loader and web map layer, or once either has been collected, the callable runs
   * directly. In both paths it must be a ServiceTask. Through the loader, credentials are replaced
   * by the result's credentials; a null result returns null and leaves them unchanged.
   */
  protected Object loadServiceInfo(Callable callable) throws PortalException,
      IOException, ClassNotFoundException, IllegalAccessException,
      InstantiationException, NoSuchMethodException, InvocationTargetException,
      URISyntaxException, NoSuchAlgorithmException,
      ParserConfigurationException, SAXException {
    WebMapLayer webMapLayer = (layerRef == null) ? null : (WebMapLayer) layerRef
        .get();
    WebMapLayerLoader loader = (loaderRef == null) ? null
        : (WebMapLayerLoader) loaderRef.get();
    if (webMapLayer == null || loader == null)
      return ((ServiceTask) callable).execute();

    LoadResult result = loader.loadServiceInfo((ServiceTask) callable, this,
        webMapLayer);
    if (result == null)
      return null;
    credentials = result.credentials;
    return result.value;
  }

  /**
   * Returns 0 when there is no native layer; unlock ignores 0, so the result can always be passed
   * back.
   */
  protected synchronized long lock() {
    if (nativeHandle != 0)
      return nativeLock(nativeHandle);

    return 0;
  }

  native double[] nativeGetFullExtent(long handle);

  native double nativeGetMaxScale(long handle);

  native double nativeGetMinScale(long handle);

  native float nativeGetRenderPixelsPerInch(long handle);

  native long nativeLock(long handle);

  native void nativeRelease(long handle);

  native void nativeSetInitialExtent(long handle, double xMin, double yMin,
      double xMax, double yMax);

  native void nativeSetMaxScale(long handle, double maxScale);

  native void nativeSetMinScale(long handle, double minScale);

  native void nativeSetName(long handle, String name);

  native void nativeSetOpacity(long handle, float opacity);

  native void nativeSetRenderPixelsPerInch(long handle, float dpi);

  native void nativeSetVisible(long handle, boolean visible);

  native long nativeUnlock(long handle);

  native double[] navtiveGetInitialExtent(long handle);

  /**
   * Recycles this Layer by releasing its native layer.
   * <p>
   * A recycled Layer cannot be used.
   */
  public void recycle() {
    // The handle is zeroed before the native release, under the same monitor as lock(), so a
    // second call or finalize() finds zero and does nothing. A layer that never had a handle is
    // never marked recycled.
    synchronized (this) {
      if (nativeHandle != 0) {
        long n = nativeHandle;
        nativeHandle = 0;
        nativeRelease(n);
        recycled = true;
      }
    }
  }

  /**
   * Reinitializes this Layer: sets the given credentials, clears the service
   * info and starts initializing the Layer again.
   * 
   * @param credentials
   *          the credentials to set
   */
  public void reinitializeLayer(UserCredentials credentials) {
    // The service info is cleared before restarting so the next initialization does not reuse it.
    setCredentials(credentials);
    this.serviceInfo = null;
    startInitLayer();
  }

  protected void setCredentials(UserCredentials credentials) {
    this.credentials = (credentials == null) ? null : credentials.getCopy();
  }

  protected void setDefaultSpatialReference(SpatialReference sr) {
    defaultSpatialReference = sr;
  }

  protected void setFullExtent(Envelope fullExtent) {
    this.fullExtent = fullExtent;
  }

  /**
   * Sets the initial extent of the native layer.
   * 
   * @param envelope
   *          the initial extent of the Layer; ignored if null.
   */
  protected void setInitialExtent(Envelope envelope) {
    if (nativeHandle != 0 && envelope != null)
      nativeSetInitialExtent(nativeHandle, envelope.getXMin(),
          envelope.getYMin(), envelope.getXMax(), envelope.getYMax());
  }

  /**
   * Sets the maximum scale at which the layer is visible.
   * 
   * @param maxScale
   *          the maximum scale.
   */
  public void setMaxScale(double maxScale) {
    // The value is always stored, but it reaches the native layer only when positive and a handle
    // exists.
    if (nativeHandle != 0 && maxScale > 0)
      nativeSetMaxScale(nativeHandle, maxScale);
    this.maxScale = maxScale;
  }

  /**
   * Sets the minimum scale at which the layer is visible.
   * 
   * @param minScale
   *          the minimum scale.
   */
  public void setMinScale(double minScale) {
    // The value is always stored, but it reaches the native layer only when positive and a handle
    // exists.
    if (nativeHandle != 0 && minScale > 0)
      nativeSetMinScale(nativeHandle, minScale);
    this.minScale = minScale;
  }

  /**
   * Sets the name of this layer.
   * 
   * @param name
   *          the new name of this layer.
   */
  public void setName(String name) {
    // The name is always stored; the native layer only gets non-empty names.
    this.name = name;

    if (nativeHandle != 0 && name != null && name.length() > 0)
      nativeSetName(nativeHandle, name);
  }

  /**
   * Sets a listener that is notified when the status of this layer changes.
   * 
   * @param listener
   *          the listener to set.
   */
  public void setOnStatusChangedListener(OnStatusChangedListener listener) {
    this.onStatusChangedListener = listener;
  }

  /**
   * Sets the opacity of this layer. Has no effect if there is no native layer.
   * 
   * @param alpha
   *          the opacity value.
   */
  public void setOpacity(float alpha) {
    if (nativeHandle != 0) {
      nativeSetOpacity(nativeHandle, alpha);
      opacity = alpha;
    }
  }

  public void setPopupInfos(Map infos) {
    popUpInfos = infos;
  }
  
  public void setQueryUrls(Map value) {
    queryUrls = value;
  }

  protected void setRenderNativeResolution(boolean nativeResolution) {
    renderNativeResolution = nativeResolution;
  }

  protected void setRenderPixelsPerInch(float dpi) {
    if (nativeHandle != 0) {
      nativeSetRenderPixelsPerInch(nativeHandle, dpi);
      renderPixelsPerInch = -1;
    }
  }

  /**
   * A null URL is ignored and the previous URL and hash code stay.
   */
  protected void setUrl(String url) {
    if (url != null) {
      this.url = url;
      urlHashCode = url.hashCode();
    }
  }

  /**
   * Sets the layer visibility
   * 
   * @param visible
   *          the visibility of the layer; True for visible and False for
   *          invisible.
   */
  public void setVisible(boolean visible) {
    if (nativeHandle != 0) {
      nativeSetVisible(nativeHandle, visible);
      this.visible = visible;
    }
  }

  protected void unlock(long pNative) {
    if (pNative != 0)
      nativeUnlock(pNative);
  }

  /**
   * The loader, if still reachable, is told first. A positive status reports LAYER_LOADED, a
   * negative one LAYER_LOADING_FAILED, and zero reports status -4010.
   */
  protected void updateSpatialReferenceStatus(int status) {
    WebMapLayer webMapLayer = (layerRef == null) ? null : (WebMapLayer) layerRef
        .get();
    WebMapLayerLoader loader = (loaderRef == null) ? null
        : (WebMapLayerLoader) loaderRef.get();

    if (loader != null) {
      loader.invokeOnWebMapLoadListener(webMapLayer, this, credentials);
    }

    Handler msgHandler;
    STATUS s;
    if (status > 0) {
      msgHandler = statusHandler;
      s = STATUS.LAYER_LOADED;
    } else if (status == 0) {
      msgHandler = statusHandler;
      s = STATUS.fromInt(-4010);
    } else {
      msgHandler = statusHandler;
      s = STATUS.LAYER_LOADING_FAILED;
    }

    dispatchStatus(msgHandler, s);

    // Reapplies a selection width stored while no map surface was attached.
    if (mapSurfaceFlags > 0)
      setMapSurfaceFlags(mapSurfaceFlags);
  }

  protected boolean verifyCredentials() {
    return false;
  }

  protected void waitForInitialized() throws InterruptedException,
      ExecutionException {
    if (initFuture != null)
      initFuture.get();
  }
}

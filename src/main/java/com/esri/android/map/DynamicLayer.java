package com.esri.android.map;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.popup.PopupLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EnvelopeUtil;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;

import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * The base class for all Dynamic layers.
 * 
 * <p>
 * This class needs to be sub-classed to work against different request styles.
 * 
 */
public abstract class DynamicLayer extends Layer implements PopupLayer {
  private static final long serialVersionUID = 1L;

  /**
   * The dpi dynamic layers render at when the layer does not ask for the native resolution; never
   * above the device dpi (see MapSurface.applyLayerResolution).
   */
  static float renderDpi = 96.f;
  
  /**
   * Read by initLayer. Entries with a negative ID are passed to native code by WKT instead of
   * WKID.
   */
  protected SpatialReference[] supportedSRs = null;
  
  /*
   * a holder for the task future, so it can be cancelled if layer is recycled
   * asynchronously
   */
  Future pendingTask = null;

  /**
   * Bounds of the latest requestImage call, before any wrapping. ImageCallback compares them
   * exactly and drops images from older requests.
   */
  double requestedXMin;
  double requestedYMin;
  double requestedXMax;
  double requestedYMax;

  ImageCallback imageCallback;
  
  /**
   * Recomputed only when an envelope goes through wrapAroundEnvelope. Other paths leave the
   * previous value.
   */
  private boolean crossingDateline;

  /**
   * Updated only when an envelope is shifted. It is in degrees even for Web Mercator layers.
   */
  private double centerMeridian;
  
  ImageFilter imageFilter;

  /**
   * Contructor for a dynamic layer.
   * 
   * @param url of the dynamic layer
   */
  public DynamicLayer(String url) {
    super();
    setUrl(url);
  }
  
  /**
   * Changes the given envelope in place and returns it. The outside flags must be taken before
   * wrapEnvelope changes the coordinates.
   */
  private Envelope wrapAroundEnvelope(Envelope envelope, double absWidth, boolean webMercator) {
    boolean xMinOutside = !(envelope.getXMin() >= -absWidth && envelope.getXMin() <= absWidth);
    boolean xMaxOutside = !(envelope.getXMax() >= -absWidth && envelope.getXMax() <= absWidth);

    // Reset first so a flag from an earlier request does not survive a request that needs no
    // shift.
    crossingDateline = false;
    
    // Wrap around data points if required
    EnvelopeUtil.wrapEnvelope(envelope, -absWidth, absWidth, getSpatialReference());
    
    // Do we need to adjust anything?
    if (xMinOutside || xMaxOutside) {
      
      // Is any part outside of valid extents?
      Point pt = envelope.getCenter();
      // pt was taken before the offset below, so it holds the unshifted center.
      boolean outside = crossingDateline = EnvelopeUtil.isOutsideExtent(envelope.getXMin(), envelope.getXMax(), getSpatialReference());
      if (outside) {
        // Shifts by the envelope's own center so it ends up centered on x = 0, as isCrossDateline
        // documents.
        envelope.offset(envelope.getCenterX() * -1, 0);
        
        // Cache the center x-coordinate, in WGS84 for Web Mercator
        
        if (webMercator) {
          pt = (Point)GeometryEngine.project(pt, this.getSpatialReference(), 
              SpatialReference.create(SpatialReference.WKID_WGS84));
        }
        centerMeridian = pt.getX();
      }
    }
    
    return envelope;
  }
  
  /**
   * Builds an envelope of the current extent in the layer.
   * 
   * @param xMin
   *          the envelope extent's minimum x-coordinate
   * @param yMin
   *          the envelope extent's minimum y-coordinate
   * @param xMax
   *          the envelope extent's maximum x-coordinate
   * @param yMax
   *          the envelope extent's maximum y-coordinate
   * 
   */
  Envelope buildEnvelope(double xMin, double yMin, double xMax, double yMax) {
    // Only WGS84 and Web Mercator wrap. Other references, and wrap-around disabled, return the
    // envelope unchanged and leave crossingDateline as it was.
    Envelope env = new Envelope(xMin, yMin, xMax, yMax);
    if (isWrapAroundEnabled()) {
      double absWidth;
      boolean mercator = false;
      if (getSpatialReference().isWGS84()) {
        absWidth = EnvelopeUtil.WGS84_HALF_WIDTH;
      }
      else if (getSpatialReference().isAnyWebMercator()) {
        absWidth = EnvelopeUtil.WEB_MERCATOR_HALF_WIDTH;
        mercator = true;
      }
      else {
        // Unsupported wrap-around on other spatial reference
        return env;
      }
      
      // Update the current extent
      return wrapAroundEnvelope(env, absWidth, mercator);
    }
    return env;
  }

  /**
   * Cancels any pending tasks.
   */
  public void cancelPendingTasks() {
    try {
      if (pendingTask != null) {
        // cancel(true) interrupts a running task. ImageCallback checks for that interruption and
        // drops the result.
        pendingTask.cancel(true);
      }
      pendingTask = null;
    } catch (NullPointerException e) {
      // ignore this
    }
  }

  @Override
  protected long create() {
    return nativeCreateLayer();
  }

  /**
   * Get the brightness value for pixels in the layer's image.
   * 
   * @return brightness infused in the layer's image.
   */
  public float getBrightness() {
    // NaN means there is no native layer to query.
    if (nativeHandle != 0)
      return nativeGetBrightness(nativeHandle);
    return Float.NaN;
  }
  
  protected double getCenterMeridan() {
    return centerMeridian;
  }

  /**
   * Get the contrast value for pixels in the layer's image.
   * 
   * @return contrast infused in the layer's image.
   */
  public float getContrast() {
    if (nativeHandle != 0)
      return nativeGetContrast(nativeHandle);
    return Float.NaN;
  }

  /**
   * Get the gamma correction value for pixels in the layer's image.
   * 
   * @return gamma correction infused in the layer's image.
   */
  public float getGamma() {
    if (nativeHandle != 0)
      return nativeGetGamma(nativeHandle);
    return Float.NaN;
  }

  /**
   * Returns the image corresponding to the extent specified.
   * 
   * @param width
   *          the image width
   * @param height
   *          the image height
   * @param extent
   *          the extent of the image
   * 
   * @return the image corresponding to the extent specified as a byte array.
   */
  protected abstract byte[] getImage(int width, int height, Envelope extent) throws IOException;

  /**
   * Gets the image for the given extent from the map service within the
   * background thread.
   * 
   * @param width
   *          the image width
   * @param height
   *          the image height
   * @param extent
   *          the extent of the image
   * @param callback
   *          the callback listener to call when the image is ready for use. The
   *          callback is called from the non-UI thread.
   */
  protected void getImageAsych(final int width, final int height, final Envelope extent,
      final CallbackListener callback) {
    final String url = getUrl();

    // Read once into a local because the worker thread sets pendingTask to null when it finishes.
    Future pt = pendingTask;
    if (pt != null) {
      pt.cancel(true);
    }

    // run the getImage in background and call callback after its done
    try {
      // If the pool rejects the task, no callback runs for this request.
      pendingTask = getPoolExecutor().submit(new Runnable() {
        @Override
        public void run() {
          CallbackTaskListener taskListener = new CallbackTaskListener(
              DynamicLayer.this, url, callback);
          try {
            byte[] result = getImage(width, height, extent);
            // 1 is the only code CallbackTaskListener forwards to the callback.
            taskListener.onCompletion((short) 1, result);
          } catch (Throwable th) {
            // Interruption from cancel also lands here. ImageCallback does not log it.
            taskListener.onError(th);
          }
        }
      });
    } catch (RejectedExecutionException e) {
      // ignore
    }
  }

  /**
   * Initializes this layer. After setting the full extent and the spatial
   * reference at the layers native constructs, this method reports the layer's
   * initialization state. Subclasses may override this to add their own
   * specific initialization and invoke this method at the end to change the
   * layer's status.
   */
  @Override
  protected void initLayer() {
    // Reported unless native initialization below succeeds.
    OnStatusChangedListener.STATUS status = OnStatusChangedListener.STATUS.fromInt(-1002);
    SpatialReference sr = getDefaultSpatialReference();
    if (sr != null) {
      int wkid = sr.getID();
      String wkt = sr.getText();

      int supportedWkids[] = null;
      String supportedWkts[] = null;

      Envelope fullExt = getFullExtent();
      boolean wrapAround = false;
      // Wrap-around applies only to WGS84 or Web Mercator layers attached to a map surface.
      if (mapSurface != null && 
          (sr.isWGS84() || sr.isAnyWebMercator())) {
        wrapAround = mapSurface.isWrapAroundEnabled();
      }
      
      // Parallel to supportedSRs. Each slot has either a WKID or a WKT. Unused slots, and slots
      // whose entry threw, stay 0 or null.
      if (supportedSRs != null && supportedSRs.length > 0) {
        supportedWkids = new int[supportedSRs.length];
        supportedWkts = new String[supportedSRs.length];

        for (int i = 0; i < supportedSRs.length; i++) {
          SpatialReference supportEDsR = supportedSRs[i];
          try {
            if (supportEDsR.getID() >= 0)
              supportedWkids[i] = supportEDsR.getID();
            else {
              supportedWkts[i] = supportEDsR.getText();
            }
          } catch (Exception e) {
          }
        }
      }

      // A missing or empty full extent means the layer never reaches INITIALIZED.
      if (fullExt != null && !fullExt.isEmpty()) {
        if (nativeInitialize(nativeHandle, wkid, wkt, fullExt.getXMin(),
            fullExt.getYMin(), fullExt.getXMax(), fullExt.getYMax(),
            supportedWkids, supportedWkts, wrapAround))
          status = OnStatusChangedListener.STATUS.INITIALIZED;
      }
    }
    // Runs on every path, so listeners hear about failure as well as success.
    changeStatus(status);
  }

  /**
   * Checks to see if the extents currently being rendered crosses the
   * international date line.
   * 
   * @return True is the envelope crosses the dateline and the envelope has been
   *         shifted to be centered on x = 0; otherwise, false.
   */
  protected boolean isCrossDateline() {
    return crossingDateline;
  }
  
  @Override
  public boolean isPopupAllowGeometryUpdate(Feature feature) {
    return false;
  }

  @Override
  public boolean isPopupDeletable(Feature feature) {
    return false;
  }

  @Override
  public boolean isPopupEditable(Feature feature) {
    return false;
  }
  
  /**
   * Checks to see if the extents XMIN/XMAX wrap around is enabled or not.
   * 
   * @return True if wrap around is enabled; otherwise false.
   */
  protected boolean isWrapAroundEnabled() {
    if (mapSurface == null) {
      return false;
    }
    return mapSurface.isWrapAroundEnabled();
  }

  /**
   * Creates the layer in the native code.
   * 
   * @return pointer to the dynamic layer in the native code.
   * 
   */
  native long nativeCreateLayer();

  native float nativeGetBrightness(long nativeHandle);

  native float nativeGetContrast(long nativeHandle);

  native float nativeGetGamma(long nativeHandle);

  native boolean nativeInitialize(long nativeHandle, int wkid, String wkt,
      double xmin, double ymin, double xmax, double ymax, int supportedWkids[],
      String supportedWkts[], boolean wrapAround);

  native void nativeRefresh(long nativeHandle);

  native void nativeSetBrightness(long nativeHandle, float bright);

  native void nativeSetContrast(long nativeHandle, float cant);

  native void nativeSetGamma(long nativeHandle, float gamma);

  native void nativeSetImage(long arg0, double xmin, double ymin,
      double xmax, double ymax, byte[] bArr, int i);

  @Override
  public void recycle() {
    // Stops the in-flight image request before the layer is released.
    cancelPendingTasks();
    super.recycle();
  }

  /**
   * Refresh the layer.
   */
  public void refresh() {
    if (nativeHandle != 0)
      nativeRefresh(nativeHandle);
  }

  /**
   * Marks the image being currently requested. The marked request will be
   * checked against future requests to make sure an old image is not updated on
   * the map.
   * 
   * @param width
   * @param height
   * @param xMin
   * @param yMin
   * @param xMax
   * @param yMax
   */
  protected void requestImage(final int width, final int height, final double xMin,
      final double yMin, final double xMax, final double yMax) {
    // The bounds are recorded before submitting, so a late callback from an older request fails
    // the match in ImageCallback.
    requestedXMin = xMin;
    requestedYMin = yMin;
    requestedXMax = xMax;
    requestedYMax = yMax;
    imageCallback = new ImageCallback(this, xMin, yMin, xMax, yMax);

    getImageAsych(width, height, buildEnvelope(xMin, yMin, xMax, yMax), imageCallback);
  }

  /**
   * Set the brightness to be infused with the layer's image.
   * 
   * @param bright
   *          brightness value
   */
  public void setBrightness(float bright) {
    if (nativeHandle != 0)
      nativeSetBrightness(nativeHandle, bright);
  }

  /**
   * Set the contrast to be infused with the layer's image.
   * 
   * @param cant
   *          contrast value
   */
  public void setContrast(float cant) {
    if (nativeHandle != 0)
      nativeSetContrast(nativeHandle, cant);
  }

  /**
   * Set the gamma to be infused with the layer's image.
   * 
   * @param gamma
   *          Gamma value
   */
  public void setGamma(float gamma) {
    if (nativeHandle != 0)
      nativeSetGamma(nativeHandle, gamma);
  }
  
  /**
   * Sets the image filter to apply when rendering new images.
   * 
   * @param imageFilter
   *          the new image filter to apply when rendering new images.
   */
  public void setImageFilter(ImageFilter imageFilter) {
    this.imageFilter = imageFilter;
  }

  /**
   * Re-sets the current resolution state for the layer. When native resolution
   * is off, the pixels per inch are capped at {@link #MAX_PIXELS_PER_INCH}.
   * 
   * @param inResState
   *          boolean identifying the use of a native resolution value.
   */
  @Override
  public void setRenderNativeResolution(boolean inResState) {
    super.setRenderNativeResolution(inResState);
    // Compute the dots per inch from the mapsurface
    float dpi = getDpi();
    // getDpi only gates the update; the value used comes from the map surface. For example, a 320
    // dpi surface gives 213 with native resolution off and 320 with it on.
    if (dpi != 0) {
      dpi = mapSurface.getDpi();
      // Check for max pixels per inch and adjust
      if (!inResState && dpi >= MAX_PIXELS_PER_INCH) {
        // Non-native resolution only
        dpi = MAX_PIXELS_PER_INCH;
      }
      setRenderPixelsPerInch(dpi);
    }
  }
  
  /**
   * Maximum pixels per inch used when not rendering at native resolution.
   */
  static float MAX_PIXELS_PER_INCH = 213f;
}

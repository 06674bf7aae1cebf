package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.popup.PopupLayer;
import com.esri.core.map.Feature;

/**
 * This is a base class for all types of tiled layers.
 * 
 */
public abstract class TiledLayer extends Layer implements PopupLayer {
  /**
   * Starts at 1, the lower bound of the range that setBufferExpansionFactor accepts.
   */
  protected float bufferExpansionFactor = 1.f;
  /**
   * Defines the DPI threshold whether to use scaled-up tiles or not. If current
   * display dpi of map view is at least the threshold 192, the scaled-up
   * tiles will be used to render the layer
   */
  static float MaxRenderDpi = 192.f;

  /**
   * The dpi tiled layers render at when the layer does not ask for the native resolution; never
   * above the device dpi (see MapSurface.applyLayerResolution).
   */
  static float renderDpi = 96.f;

  public TiledLayer(boolean isAsync) {
    super(isAsync);
  }

  public TiledLayer(String url, boolean isAsync) {
    super(isAsync);
    setUrl(url);
  }

  /**
   * Clear all cached tiles for the layer.
   */
  public void clearTiles() {
    // A handle of 0 means no native layer exists yet. The guarded methods then do nothing, and the
    // getters return NaN, -1 or false.
    if (nativeHandle != 0) {
      clearTiles(nativeHandle);
    }
  }

  native void clearTiles(long handle);

  /**
   * Returns the brightness of the tiled layer.
   * 
   * @return the brightness of the tiled layer.
   */
  public float getBrightness() {
    if (nativeHandle != 0) {
      return nativeGetBrightness(nativeHandle);
    }
    return Float.NaN;
  }

  /**
   * Gets the buffering factor for the current layer.
   * 
   * @return Size of the buffer, in multiples of base tile size.
   */
  public float getBufferExpansionFactor() {
    return bufferExpansionFactor;
  }

  /**
   * Returns the contrast of the tiled layer.
   * 
   * @return the contrast of the tiled layer.
   */
  public float getContrast() {
    if (nativeHandle != 0) {
      return nativeGetContrast(nativeHandle);
    }
    return Float.NaN;
  }

  /**
   * Returns the current level in the tile pyramid.
   * 
   * @return -1 or the current level in the tile pyramid. -1 is returned when
   *         the layer or the mapView is not yet available.
   */
  public int getCurrentLevel() {
    // The level depends on both the native layer and the map it is drawn in, so both must exist.
    if (nativeHandle != 0 && mapSurface != null) {
      return nativeComputeLOD(nativeHandle, mapSurface.mapHandle);
    }
    return -1;
  }

  /**
   * Returns the gamma of the tiled layer.
   * 
   * @return the gamma of the tiled layer.
   */
  public float getGamma() {
    if (nativeHandle != 0) {
      return nativeGetGamma(nativeHandle);
    }
    return Float.NaN;
  }

  /**
   * Returns boolean indicate whether tile buffering is enabled or not.
   * 
   * @return boolean indicate whether tile buffering is enabled or not.
   */
  public boolean isBufferEnabled() {
    if (nativeHandle != 0) {
      return nativeIsBufferEnabled(nativeHandle);
    }
    return false;
  }

  /**
   * Popups on tiled layers are read-only: features can't be edited, deleted or have their geometry
   * changed.
   */
  @Override
  public boolean isPopupAllowGeometryUpdate(Feature graphic) {
    return false;
  }

  @Override
  public boolean isPopupDeletable(Feature graphic) {
    return false;
  }

  @Override
  public boolean isPopupEditable(Feature graphic) {
    return false;
  }

  /**
   * These native methods take the handle explicitly. Callers are responsible for making sure it is
   * non-zero.
   */
  native int nativeComputeLOD(long handle, long mapHandle);

  native float nativeGetBrightness(long handle);

  native float nativeGetContrast(long handle);

  native float nativeGetGamma(long handle);

  native boolean nativeIsBufferEnabled(long handle);

  native void nativeSetBrightness(long handle, float brightness);

  native void nativeSetBufferEnabled(long handle, boolean enable);

  native void nativeSetBufferExpansionFactor(long handle, float factor);

  native void nativeSetContrast(long handle, float contrast);

  native void nativeSetGamma(long handle, float gamma);

  /**
   * Sets the brightness of the tiled layer.
   * 
   * @param newBrightness
   *          the new brightness value.
   */
  public void setBrightness(float newBrightness) {
    if (nativeHandle != 0) {
      nativeSetBrightness(nativeHandle, newBrightness);
    }
  }

  /**
   * Enables or disables tile buffering for the current layer. If enabled, a
   * buffer region will be used to precache tiles around the center of the
   * mapview.
   * 
   * @param enabled
   *          True for enabling tile buffering, otherwise false.
   */
  public void setBufferEnabled(boolean enabled) {
    if (nativeHandle != 0) {
      nativeSetBufferEnabled(nativeHandle, enabled);
    }
  }

  /**
   * Set the buffering factor for current layer. If enabled, a buffer region of
   * given size will be used to precache tiles around the visible extent of the
   * mapview. The valid value of the buffer factor ranges from 1 to 2 and gives
   * the size of the buffer region in multiples of the base tile size. Values
   * outside that range are reset to the nearest bound.
   * 
   * @param bufferExpansionFactor
   *          Size of buffer, in multiple of base tile size.
   */
  public void setBufferExpansionFactor(float bufferExpansionFactor) {
    // Values out of range are clamped. For example, 2.5 becomes 2.0, and 0.5 becomes 1.0. NaN
    // fails both comparisons, so it becomes 1.0.
    if (bufferExpansionFactor >= 1.0f && bufferExpansionFactor <= 2.0f) {
      this.bufferExpansionFactor = bufferExpansionFactor;
    } else {
      this.bufferExpansionFactor = bufferExpansionFactor > 2.0f ? 2.0f : 1.0f;
      Log.w("ArcGIS", "buffer factor is not valid, it is reset as "
          + this.bufferExpansionFactor);
    }
    // The clamped value is sent, not the argument, so the native side and the getter always agree.
    if (nativeHandle != 0) {
      nativeSetBufferExpansionFactor(nativeHandle, this.bufferExpansionFactor);
    }
  }

  /**
   * Sets the contrast of the tiled layer.
   * 
   * @param newContrast
   *          the new contrast value.
   */
  public void setContrast(float newContrast) {
    if (nativeHandle != 0) {
      nativeSetContrast(nativeHandle, newContrast);
    }
  }

  /**
   * Sets the gamma of the tiled layer.
   * 
   * @param newGamma
   *          the new gamma value.
   */
  public void setGamma(float newGamma) {
    if (nativeHandle != 0) {
      nativeSetGamma(nativeHandle, newGamma);
    }
  }

  /**
   * Set the flag of rendering the layer with the native resolution. If the flag
   * is set true, the layer will always render its tiles with the native
   * resolution. Otherwise, it will determine whether to use scaled-up tiles or
   * not based on the mapView's dpi
   * 
   * @param renderThumnail
   *          boolean flag indicating whether to use native resolution to
   *          render.
   * 
   */
  @Override
  public void setRenderNativeResolution(boolean renderThumnail) {
    super.setRenderNativeResolution(renderThumnail);

    // A dpi of 0 means the map view dpi is not known yet. The flag is still stored by super, and
    // the render dpi is set on a later call.
    if (getDpi() == 0)
      return;

    float mapViewDpi = getDpi();
    // Worked example: at 320 dpi with the flag false, the render dpi is 192; with the flag true it
    // is 320. A 160 dpi display renders at 160 either way.
    float renderDpi = renderThumnail || (mapViewDpi < TiledLayer.MaxRenderDpi) ? mapViewDpi : TiledLayer.MaxRenderDpi;
    setRenderPixelsPerInch(renderDpi);
  }

}

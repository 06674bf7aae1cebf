package com.esri.core.internal.map;

import com.esri.core.renderer.RasterRenderer;

/**
 * Static wrappers over native raster-layer calls. Most methods check for a 0 handle and skip
 * native code; getters then return NaN or false and setters do nothing.
 */
public class RasterLayerInternal {

  /**
   * @param layer
   *          The native layer handle.
   * @return The brightness value of a raster layer, or NaN if the handle is 0.
   */
  public static float getBrightness(long layer) {
    return layer != 0L ? nativeGetBrightness(layer) : Float.NaN;
  }

  /**
   * RasterLayer factory method.
   * 
   * @param source
   *          The source object.
   * @return Handle of the new native layer.
   */
  public static long createLayer(Object source) {
    // The source object is passed to native code as given, with no null check here.
    return nativeCreateLayer(source);
  }

  /**
   * Sets a new brightness value of a raster layer.
   * 
   * @param layer
   *          The native layer handle.
   * @param brightness
   *          The new brightness value.
   */
  public static void setBrightness(long layer, float brightness) {
    if (layer != 0L)
      nativeSetBrightness(layer, brightness);
  }

  /**
   * Sets a new renderer to a raster layer.
   * 
   * @param layer
   *          The native layer handle.
   * @param renderer
   *          The new renderer; ignored if null.
   */
  public static void setRenderer(long layer, RasterRenderer renderer) {
    // This setter does not check the layer handle. A null renderer is skipped before toJson is
    // called.
    if (renderer != null) {
      try {
        nativeSetRenderer(layer, renderer.toJson());
      } catch (Exception e) {
        // Any failure from toJson or the native call is rethrown unchecked, wrapping the original
        // exception.
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Sets a new datasource to the given raster layer.
   * 
   * @param layer
   *          The native layer handle.
   * @param filesource
   *          The native file source handle.
   * @return True if successful, otherwise, false.
   */
  public static boolean bindFileSource(long layer, long filesource) {
    // Returns false without a native call if either handle is 0.
    return layer != 0L && filesource != 0L ? nativeBindFileSource(layer, filesource) : false;
  }

  /**
   * @param layer
   *          The native layer handle.
   * @return The contrast value of a raster layer, or NaN if the handle is 0.
   */
  public static float getContrast(long layer) {
    return layer != 0L ? nativeGetContrast(layer) : Float.NaN;
  }

  /**
   * @param layer
   *          The native layer handle.
   * @param contrast
   *          The new contrast value.
   */
  public static void setContrast(long layer, float contrast) {
    if (layer != 0L)
      nativeSetContrast(layer, contrast);
  }

  /**
   * @param layer
   *          The native layer handle.
   * @return The gamma value of a raster layer, or NaN if the handle is 0.
   */
  public static float getGamma(long layer) {
    return layer != 0L ? nativeGetGamma(layer) : Float.NaN;
  }

  /**
   * @param layer
   *          The native layer handle.
   * @param gamma
   *          The new gamma value.
   */
  public static void setGamma(long layer, float gamma) {
    if (layer != 0L)
      nativeSetGamma(layer, gamma);
  }

  /**
   * @param layer
   *          The native layer handle.
   * @return The spatial reference of the layer.
   */
  public static int getSpatialReference(long layer) {
    // There is no 0-handle check here, so the handle goes straight to native code.
    return nativeGetSpatialReference(layer);
  }

  private static native long nativeCreateLayer(Object source);

  private static native float nativeGetBrightness(long layer);

  private static native void nativeSetBrightness(long layer, float brightness);

  private static native float nativeGetContrast(long layer);

  private static native void nativeSetContrast(long layer, float contrast);

  private static native float nativeGetGamma(long layer);

  private static native void nativeSetGamma(long layer, float gamma);

  private static native int nativeGetSpatialReference(long layer);

  private static native void nativeSetRenderer(long layer, String rendererInfo);

  private static native boolean nativeBindFileSource(long layer, long filesource);
}

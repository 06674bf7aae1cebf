package com.esri.core.internal.map;

/**
 * Static wrappers over native analysis-layer calls. A layer handle of 0 means there is no native
 * layer.
 */
public class AnalysisLayerInternal {

  /**
   * AnalysisLayer factory method.
   * @return Handle of the new native layer.
   */
  public static long createLayer() {
    return nativeCreateLayer();
  }

  /**
   * Checks if a layer is already in the same spatial reference.
   * 
   * @param layer
   *          The native layer handle.
   * @param sr
   *          The spatial reference.
   * @return True if the layer is in the same spatial reference, otherwise, false.
   */
  public static boolean checkSpatialReference(long layer, int sr) {
    // A 0 handle returns false without calling native code.
    return layer != 0L ? nativeCheckSpatialReference(layer, sr) : false;
  }

  /**
   * Sets a new analysis function.
   * 
   * @param layer
   *          The native layer handle.
   * @param analysisFunction
   *          The address of the analysis function.
   * @return True if successful.
   */
  public static boolean setAnalysisFunction(long layer, long analysisFunction) {
    // Both handles must be non-zero. Otherwise this returns false and the native call is skipped.
    return (layer != 0L) && (analysisFunction != 0L) ? nativeSetAnalysisFunction(layer, analysisFunction) : false;
  }

  private native static boolean nativeCheckSpatialReference(long layer, int sr);

  private native static boolean nativeSetAnalysisFunction(long layer, long analysisFunction);

  private native static long nativeCreateLayer();
}

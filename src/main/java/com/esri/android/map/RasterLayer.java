package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.analysis.Viewshed;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.map.AnalysisLayerInternal;
import com.esri.core.internal.map.RasterLayerInternal;
import com.esri.core.io.UserCredentials;
import com.esri.core.raster.FileRasterSource;
import com.esri.core.raster.FunctionRasterSource;
import com.esri.core.raster.RasterSource;
import com.esri.core.renderer.ColormapRenderer;
import com.esri.core.renderer.RasterRenderer;

/**
 * Represents the display of a RasterSource. To display the raster, create a new
 * {@link com.esri.core.raster.RasterSource} object and pass it into this layer.
 */
public class RasterLayer extends Layer {
  private RasterSource rasterSource;
  private boolean functionSource = false;
  private RasterRenderer renderer;

  /**
   * Constructs a new RasterLayer using a raster source.
   * 
   * @param rasterSource
   *          the RasterSource to display.
   */
  public RasterLayer(RasterSource rasterSource) {
    // Passing false means the layer is not asynchronous, so initLayer runs here in the
    // constructor. That is why rasterSource is assigned before the call.
    super(false);
    this.rasterSource = rasterSource;
    initLayer();
  }

  @Override
  protected long create() {
    return RasterLayerInternal.createLayer(this);
  }

  /**
   * Returns the brightness of the raster. NaN is returned for a
   * FunctionRasterSource.
   * 
   * @return the brightness of the raster.
   */
  public float getBrightness() {
    // NaN means the value is not supported for a function source. It is not a real brightness.
    if (functionSource) {
      Log.w("ArcGIS",
          "Method getBrightness() is not yet supported for FunctionRasterSource.");
      return Float.NaN;
    }
    return RasterLayerInternal.getBrightness(nativeHandle);
  }

  /**
   * Returns the contrast of the raster. NaN is returned for a
   * FunctionRasterSource.
   * 
   * @return the contrast of the raster.
   */
  public float getContrast() {
    if (functionSource) {
      Log.w("ArcGIS",
          "Method getContrast() is not yet supported for FunctionRasterSource.");
      return Float.NaN;
    }
    return RasterLayerInternal.getContrast(nativeHandle);
  }

  /**
   * Returns the full extent of the raster source.
   * 
   * @return The full extent of the raster as an Envelope in the default spatial
   *         reference of the layer.
   */
  @Override
  public Envelope getFullExtent() {
    return super.getFullExtent();
  }

  /**
   * Returns the gamma of the raster. NaN is returned for a
   * FunctionRasterSource.
   * 
   * @return the gamma of the raster.
   */
  public float getGamma() {
    if (functionSource) {
      Log.w("ArcGIS",
          "Method getGamma() is not yet supported for FunctionRasterSource.");
      return Float.NaN;
    }
    return RasterLayerInternal.getGamma(nativeHandle);
  }

  /**
   * Returns the rasterSource used by this layer.
   * 
   * @return the rasterSource used by this layer.
   */
  public RasterSource getRasterSource() {
    return rasterSource;
  }

  /**
   * Returns the renderer used by this layer.
   * 
   * @return the renderer used by this layer.
   */
  public RasterRenderer getRenderer() {
    return renderer;
  }

  @Override
  protected void initLayer() {
    try {
      // Only file and function sources are handled. Any other source type creates no native layer,
      // so the handle stays 0 and the error status below is reported.
      if (rasterSource instanceof FileRasterSource) {
        // A handle is created only when none exists, so calling initLayer again rebinds the source
        // to the existing native layer instead of creating a second one.
        if (nativeHandle == 0) {
          nativeHandle = create();
        }
        FileRasterSource fileSource = (FileRasterSource) this.rasterSource;
        RasterLayerInternal.bindFileSource(nativeHandle, /* raster source */
            fileSource.getId());
      } else if (rasterSource instanceof FunctionRasterSource) {
        // This field decides every later call. When true, the brightness, contrast and gamma
        // methods skip RasterLayerInternal, and setRenderer only accepts a ColormapRenderer.
        functionSource = true;
        if (nativeHandle == 0) {
          nativeHandle = AnalysisLayerInternal.createLayer();
        }
        FunctionRasterSource functionSource = (FunctionRasterSource) this.rasterSource;
        AnalysisLayerInternal.setAnalysisFunction(/* raster source */
        nativeHandle, functionSource.getId());
      }
      if (nativeHandle != 0) {
        int status = -1;
        SpatialReference spatialReference = null;
        if (!functionSource) {
          status = RasterLayerInternal.getSpatialReference(nativeHandle);
          spatialReference = SpatialReference.create(status);
        } else {
          // Function sources are accepted only in WGS84. Otherwise the default spatial reference
          // is set to null, but the layer still reports INITIALIZED.
          if (AnalysisLayerInternal.checkSpatialReference(nativeHandle,
              SpatialReference.WKID_WGS84)) {
            status = SpatialReference.WKID_WGS84;
            spatialReference = SpatialReference.create(status);
          }
        }
        setDefaultSpatialReference(spatialReference);
        setFullExtent(getFullExtent());
        changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
      } else {
        Log.e("ArcGIS", "Could not access the raster source.");
        // This is the same status that the exception path below reports.
        changeStatus(OnStatusChangedListener.STATUS.fromInt(-1009));
      }
    } catch (Exception e) {
      Log.e("ArcGIS", "Could not access the raster source.", e);
      changeStatus(OnStatusChangedListener.STATUS.fromInt(-1009));
    }
  }

  /**
   * Reinitializes the RasterLayer.
   * 
   * @param resource
   *          credential
   */
  @Override
  public void reinitializeLayer(UserCredentials resource) {
    super.reinitializeLayer(resource);
  }

  /**
   * Sets the brightness of the raster.
   * 
   * @param newBrightness
   *          the new brightness value.
   */
  public void setBrightness(float newBrightness) {
    if (functionSource) {
      Log.w("ArcGIS",
          "Method setBrightness(float) is not yet supported for FunctionRasterSource.");
      return;
    }
    RasterLayerInternal.setBrightness(nativeHandle, newBrightness);
  }

  /**
   * Sets the contrast of the raster.
   * 
   * @param newContrast
   *          the new contrast value.
   */
  public void setContrast(float newContrast) {
    if (functionSource) {
      Log.w("ArcGIS",
          "Method setContrast(float) is not yet supported for FunctionRasterSource.");
      return;
    }
    RasterLayerInternal.setContrast(nativeHandle, newContrast);
  }

  /**
   * Sets the gamma of the raster.
   * 
   * @param newGamma
   *          the new gamma value.
   */
  public void setGamma(float newGamma) {
    if (functionSource) {
      Log.w("ArcGIS",
          "Method setGamma(float) is not yet supported for FunctionRasterSource.");
      return;
    }
    RasterLayerInternal.setGamma(nativeHandle, newGamma);
  }

  /**
   * Sets the renderer for the raster.
   * 
   * @param renderer
   *          the new renderer.
   */
  public void setRenderer(RasterRenderer renderer) {
    if (functionSource) {
      // The colormap is applied to the last function in the chain, which must be a Viewshed or the
      // cast throws ClassCastException. Other renderer types are refused, and the previous
      // renderer is kept.
      if (renderer instanceof ColormapRenderer) {
        FunctionRasterSource funcSource = (FunctionRasterSource) rasterSource;
        Viewshed viewshed = funcSource.getFunctions()
            .getLast();
        com.esri.core.analysis.ViewshedRendererUtil.applyColormap(viewshed, (ColormapRenderer)renderer);
        this.renderer = renderer;
      } else {
        Log.w("ArcGIS",
            "Method setRenderer(RasterRenderer) is not yet supported for FunctionRasterSource.");
      }
      return;
    }
    RasterLayerInternal.setRenderer(nativeHandle, renderer);
    // The field is updated only after the native call returns, so a throwing call leaves the
    // previous renderer in place.
    this.renderer = renderer;
  }

}

package com.esri.android.map.ags;

import android.util.Log;

import com.esri.android.map.DynamicLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.ExportImageInput;
import com.esri.core.internal.tasks.ags.ExportImageTask;
import com.esri.core.internal.tasks.ags.ImageServiceInfoTask;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.value.ImageServiceInfo;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.MosaicRule;
import com.esri.core.map.RasterFunction;
import com.esri.core.map.TimeAwareLayer;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;

import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

import org.codehaus.jackson.JsonParser;

/**
 * <p> ArcGISImageServiceLayer implements a layer backed by an ArcGIS image
 * service. ArcGISImageServiceLayer allows you to externally control the
 * appearance of the imagery via mosaic rule and rendering rule. A mosaic rule
 * allows you to select rasters from the service and rendering rule allows you
 * to process and enhance the appearance of rasters with pre-determined
 * functions. </p>
 */
public class ArcGISImageServiceLayer extends DynamicLayer implements TimeAwareLayer{
 
  /**
   * The layer's own parameter object, built from the constructor argument. Every setter below
   * writes into it, and getImage sends it with each export, so changes take effect on the next
   * request without rebuilding the layer.
   */
  private final ImageServiceParameters options;
  /**
   * Null until initLayer has loaded the service description, and stays null if loading fails; the
   * getters then fall back to 0, 0.0 or null.
   */
  private ImageServiceInfo serviceInfo;
  
  private String layerDefinitionOverride;
  /**
   * Derived from layerDefinitionOverride by setLayerDefinitionOverride and sent as the where
   * clause of each export; null means no filter.
   */
  private String definitionExpression;

  /**
   * Interval chosen by the caller through setTimeInterval. This is separate from the service's own
   * time extent, which getTimeExtent returns.
   */
  private TimeExtent timeExtent;
  
  /**
   * Creates an ArcGISImageServiceLayer based on the image service referenced
   * by the url parameter.
   * 
   * @param url
   *          The URL of the image service.
   * @param options
   *          The initial image parameters for image requests.
   */
  public ArcGISImageServiceLayer(String url, ImageServiceParameters options) {
    this(url, options, null, true);
  }

  /**
   * Creates an ArcGISImageServiceLayer based on the image service referenced
   * by the url parameter.
   * 
   * @param url
   *          The URL of the image service.
   * @param options
   *          The initial image parameters for image requests.
   * @param credentials
   *          The credentials to access a protected or private image service
   *          requiring authentication.
   */
  public ArcGISImageServiceLayer(String url, ImageServiceParameters options,
      UserCredentials credentials) {
	this(url, options, credentials, true);
  }
  
  /**
   * Creates an ArcGISImageServiceLayer based on the image service referenced
   * by the url parameter.
   * 
   * @param url
   *          The URL of the image service.
   * @param options
   *          The initial image parameters for image requests.
   * @param credentials
   *          The credentials to access a protected or private image service
   *          requiring authentication.
   * @param init
   *          Whether to initialize the layer on the service executor
   */
  public ArcGISImageServiceLayer(String url, ImageServiceParameters options,
      UserCredentials credentials, boolean init) {
    super(url);
    this.options = new ImageServiceParameters(options);
    this.credentials = credentials;
    // Initialization runs on the service executor, so the constructor returns before service info
    // is loaded. If the executor refuses the task, the exception is swallowed and no status change
    // is reported.
    if (init){
      try {
        super.getServiceExecutor().submit(new Runnable(){
          public void run() {
            initLayer();
          }
        });
      } catch (RejectedExecutionException e) {

      }
    }
  }

  /**
   * Gets the number of bands the image service currently has.
   * 
   * @return int the number of bands in this image service
   */
  public int getBandCount() {
    return serviceInfo != null ? serviceInfo.getBandCount() : 0;
  }

  /**
   * Gets the band IDs being displayed in this image service.
   * 
   * @return int[] the band IDs being displayed
   */
  public int[] getBandIds() {
    return options.getBandIds();
  }

  /**
   * Gets the compression quality percentage for the exported image.
   * 
   * @return int the compression quality percentage
   */
  public int getCompressionQuality() {
    return options.getCompressionQuality();
  }

  /**
   * Gets the copyright text of this image service.
   * 
   * @return String the copyright text
   */
  public String getCopyrightText() {
    return serviceInfo != null ? serviceInfo.getCopyrightText() : null;
  }

  /**
   * Gets a byte array of bitmap image data for this Layer. Note: this method
   * uses a synchronous request and thus blocks the current thread.
   * 
   * @param width
   *          the width of the desired image
   * @param height
   *          the height of the desired image
   * @param extent
   *          the extent of the desired image in map coordinates
   * @return byte[] the bitmap data in a byte array, null otherwise.
   */
  @Override
  public byte[] getImage(int width, int height, Envelope extent) {
    // Builds a fresh request on each call and blocks until the export finishes. The same spatial
    // reference is used for the bbox and the output image, so the extent must be in the layer's
    // spatial reference.
    byte[] data = null;
    final ExportImageInput input = new ExportImageInput();
    final ExportImageTask task = new ExportImageTask(input, getUrl(), this.credentials);

    input.setWrapAroundEnabled(isWrapAroundEnabled());
    input.setCenterMeridian(getCenterMeridan());
    input.setCrossDateline(isCrossDateline());
    input.setBbox(extent);
    input.setBboxSpatialReference(getSpatialReference());
    input.setWidth(width);
    input.setHeight(height);
    input.setServiceParameters(options);
    input.setImageSpatialReference(getSpatialReference());
    input.setMosaicRuleInfo(serviceInfo);

    input.setWhereClause(definitionExpression);

    // A stored interval is only sent when the service reports time info. An interval set before
    // initialization is kept and applied once the service info arrives.
    if (isTimeAware()) {
      // set the time extent
      if (this.timeExtent != null) {
        input.setTimeExtent(timeExtent);
      }
    }

    data = task.exportImage();
    return data;
  }

  /**
   * Gets the ImageFormat property for this image service. The image returned
   * will have the specified ImageFormat.
   * 
   * @return ImageFormat the desired ImageFormat
   */
  public ImageServiceParameters.IMAGE_FORMAT getImageFormat() {
    return options.getFormat();
  }

  /**
   * Gets the algorithm used for pixel interpolation for the requested image.
   * 
   * @return RSP the interpolation algorithm
   */
  public ImageServiceParameters.RSP getInterpolation() {
    return options.getInterpolation();
  }

  /**
   * Gets the layer definition, if any, that was used for a filtering the
   * layer.
   * 
   * @return String
   */
  public String getLayerDefinitionOverride() {
    return layerDefinitionOverride;
  }
  
  /**
   * Gets the mosaic rule on this image service.
   * 
   * @return MosaicRule mosaic rule.
   */
  public MosaicRule getMosaicRule() {
    return options.getMosaicRule();
  }
  
  /**
   * Gets the set of ImageServiceParameters used for image requests of this
   * layer.
   * 
   * @return ImageServiceParameters the current image service parameters for this layer.
   */
  public ImageServiceParameters getOptions() {
    // Returns the live instance used for requests, so changes made through it affect later image
    // requests.
    return options;
  }
  
  /**
   * Gets the pixel size in x direction in CRS units/pixels.
   * 
   * @return double the pixel size in x direction.
   */
  public double getPixelSizeX() {
    return serviceInfo != null ? serviceInfo.getPixelSizeX() : 0.0;
  }

  /**
   * Gets the pixel size in y direction in CRS units/pixels
   * 
   * @return double the pixel size in y direction.
   */
  public double getPixelSizeY() {
    return serviceInfo != null ? serviceInfo.getPixelSizeY() : 0.0;
  }

  /**
   * Gets the pixel type for the image service.
   * 
   * @return PIXEL_TYPE pixel type for the image service.
   */
  public ImageServiceParameters.PIXEL_TYPE getPixelType() {
    return serviceInfo != null ? serviceInfo.getPixelType() : null;
  }

  /**
   * Gets the rendering rule on this image service.
   * 
   * @return RasterFunction
   */
  public RasterFunction getRenderingRule() {
    return options.getRenderingRule();
  }

    
  /**
   * Gets the time extent of the time info of this layer.
   * 
   * @return TimeExtent The time extent of this layer's time info. Return null
   *         if this layer is not time-aware.
   */
  @Override
  public TimeExtent getTimeExtent() {
    // isTimeAware guarantees that serviceInfo and its TimeInfo are non-null, so the chained call
    // cannot fail on null.
    if (isTimeAware()) {
      return serviceInfo.getTimeInfo().getTimeExtent();
    }
    return null;
  }
  
  /**
   * Gets the TimeInfo for this layer.
   * 
   * @return TimeInfo The TimeInfo for this layer. Return null if this layer is
   *         not time-aware.
   */
  @Override
  public TimeInfo getTimeInfo() {
    return (serviceInfo != null)? serviceInfo.getTimeInfo(): null;
  }
  
  /**
   * Gets the time interval set on this layer, which is used to filter the
   * exported images.
   * 
   * @return TimeExtent The time interval for this layer, or null if none has
   *         been set.
   */
  @Override
  public TimeExtent getTimeInterval() {
    return this.timeExtent;
  }
  
  /**
   * Initializes services info for this image service.
   */
  @Override
  public void initLayer() {

    // The native handle is created once and reused if initLayer runs again.
    if (this.nativeHandle == 0) {
      this.nativeHandle = create();
    }

    // When native creation fails, the failure status is reported and no service request is made.
    if (this.nativeHandle == 0) {
      changeStatus(OnStatusChangedListener.STATUS
          .fromInt(-1000));
      Log.e("ArcGIS", "initialize fail : "+ OnStatusChangedListener.STATUS.fromInt(-1000));
      return;
    }
    
    try {
      final ImageServiceInfoTask infoTask = new ImageServiceInfoTask(getUrl(), this.credentials);
      serviceInfo = (ImageServiceInfo) loadServiceInfo(infoTask);
      if (serviceInfo != null) {
        // A name already set on the layer wins; the service name only fills a null or empty one.
        if (getName() == null || getName().length() <= 0) {
          setName(serviceInfo.getName());
        }
      } else {
        // A null service info is handled as an ordinary failure by the catch below and reported
        // with the generic status code.
        throw new Exception("layer initialization failed due to invalid URL or credential");
      }

      // A service without an extent leaves both the full extent and the default spatial reference
      // null.
      MapGeometry fullExtent = serviceInfo.getExtent();
      SpatialReference ref = fullExtent != null ? fullExtent.getSpatialReference() : null;
      Envelope extent = fullExtent != null ? (Envelope) fullExtent.getGeometry() : null;

      initializeMinMaxScale(serviceInfo.getMinScale(), serviceInfo.getMaxScale());
      setFullExtent(extent);
      setDefaultSpatialReference(ref);
      // A caller-supplied initial extent is taken as WGS84 (wkid 4326) and projected into the
      // default spatial reference, so this step must follow setDefaultSpatialReference.
      Envelope initExtent = getInitialExtent() == null ? serviceInfo.getInitialExtent() : (Envelope) GeometryEngine
          .project(getInitialExtent(), SpatialReference.create(4326), getDefaultSpatialReference());
      // if the layer's initial extent hasn't been set, then use the service info's extent.
      setInitialExtent(initExtent);
      // The base initialization runs last, after scales, extents and spatial reference are in
      // place.
      super.initLayer();

    } catch (Exception e) {
      Log.e("ArcGIS", "url =" + getUrl(), e);
      // Security failures report their own code as the status, so credential problems can be told
      // apart from other failures.
      if(e instanceof EsriSecurityException){
        changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException)e).getCode()));
        return;
      }
   
      changeStatus(OnStatusChangedListener.STATUS.fromInt((-1002)));
    }

  }
  
    
  /**
   * Gets a value indicating whether the layer is time-aware.
   * 
   * @return True if this layer is time-aware. The time extent is valid only if
   *         this method returns true.
   */
  @Override
  public boolean isTimeAware() {
    return serviceInfo != null && serviceInfo.getTimeInfo() != null;
  }
  
  /**
   * Sets the particular band(s) to display in the image service. This property
   * is valid only for multi-band image services.
   * 
   * @param bandIds
   *          the band IDs to display
   */
  public void setBandIds(final int[] bandIds) {
    // Like the other parameter setters, this does not refresh the layer; the new value is used by
    // the next export.
    options.setBandIds(bandIds);
  }

  /**
   * Sets the compression quality percentage for the exported image.
   * 
   * @param compressionQuality
   *          the compression quality percentage
   */
  public void setCompressionQuality(final int compressionQuality) {
    options.setCompressionQuality(compressionQuality);
  }

  /**
   * Sets the ImageFormat property for this image service.
   * 
   * @param format
   *          the desired ImageFormat
   */
  public void setImageFormat(final ImageServiceParameters.IMAGE_FORMAT format) {
    options.setFormat(format);
  }

  /**
   * Sets the algorithm used for pixel interpolation for the requested image.
   * 
   * @param interpolationAlgorithm
   *          the algorithm used in interpolation.
   */
  public void setInterpolation(
      final ImageServiceParameters.RSP interpolationAlgorithm) {
    options.setInterpolation(interpolationAlgorithm);
  }

  /**
   * Sets the layer definition override associated with this layer. Its
   * definition expression is used to filter the exported images.
   * 
   * @param layerDefinitionOverride
   *          the layer definition as JSON, or null to clear it
   */
  public void setLayerDefinitionOverride(String layerDefinitionOverride) {
    // Cleared first so that a null override, or one without an expression, leaves no filter from
    // an earlier call.
    definitionExpression = null;
    this.layerDefinitionOverride = layerDefinitionOverride;
    
    if (this.layerDefinitionOverride != null) {
      JsonParser jsonParser = null;
      try {
        jsonParser = JsonUtils.createParserFromString(this.layerDefinitionOverride);
        LayerServiceInfo layerServiceInfo = LayerServiceInfo.fromJson(jsonParser);
        if (layerServiceInfo != null) {
          definitionExpression = layerServiceInfo.getDefinitionExpression();
        }
      } catch (Exception e) {
        // A parse failure is rethrown unchecked; the new override string stays stored while the
        // expression remains null.
        throw new RuntimeException(e);
      } finally{
        // The parser is closed on every path; a failure while closing is ignored.
        if (jsonParser!=null){
          try {
            jsonParser.close();
          } catch (IOException e) {
           //ignore
          }
        }
      }
    }
  }

  /**
   * Sets the MosaicRule on this image service to select a particular set or
   * subset of rasters to display.
   * 
   * @param rule
   *          MosaicRule to be set on this image service
   */
  public void setMosaicRule(MosaicRule rule) {
    options.setMosaicRule(rule);
  }

  /**
   * Sets the RenderingRule associated with this image service.
   * 
   * @param rule
   *          RenderingRule to be set on this image service
   */
  public void setRenderingRule(RasterFunction rule) {
    options.setRenderingRule(rule);
  }

  /**
   * Sets the time interval displayed by the layer.
   * 
   * @param timeExtent
   *          Representing the time interval for this layer to be filtered.
   */
  @Override
  public void setTimeInterval(TimeExtent timeExtent) {
    this.timeExtent = timeExtent;
    // Refreshes so the new interval is used at once; null removes the time filter from later
    // exports.
    refresh();
  }
}

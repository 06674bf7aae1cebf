package com.esri.core.map;

/**
 * The options of an image service's exportImage request: image format, pixel type, no-data value
 * and how to read it, interpolation, compression quality, bands, and the rendering and mosaic
 * rules.
 */
public class ImageServiceParameters {

  /**
   * The image format; toString gives the request's value.
   */
  public enum IMAGE_FORMAT {
    PNG("png"), PNG8("png8"), PNG24("png24"), PNG32("png32"), JPG("jpg"), JPGPNG("jpgpng"),
    BMP("bmp"), GIF("gif"), TIFF("tiff");

    private final String value;

    IMAGE_FORMAT(String value) {
      this.value = value;
    }

    /**
     * The format with the given request value, in any case; null for an unknown value.
     */
    public static IMAGE_FORMAT fromString(String value) {
      for (IMAGE_FORMAT format : values()) {
        if (format.value.equalsIgnoreCase(value)) {
          return format;
        }
      }
      return null;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  /**
   * The pixel type; the request's value is the constant's name.
   */
  public enum PIXEL_TYPE {
    C128, C64, F32, F64, S16, S32, S8, U1, U16, U2, U32, U4, U8, UNKNOWN;

    public static PIXEL_TYPE fromString(String value) {
      for (PIXEL_TYPE type : values()) {
        if (type.name().equalsIgnoreCase(value)) {
          return type;
        }
      }
      return null;
    }
  }

  /**
   * The resampling (interpolation) method; toString gives the request's value.
   */
  public enum RSP {
    BilinearInterpolation("RSP_BilinearInterpolation"), CubicConvolution("RSP_CubicConvolution"),
    Majority("RSP_Majority"), NearestNeighbor("RSP_NearestNeighbor");

    private final String value;

    RSP(String value) {
      this.value = value;
    }

    /**
     * The method with the given request value, or with the given name; null for an unknown one.
     */
    public static RSP fromString(String value) {
      for (RSP rsp : values()) {
        if (rsp.value.equalsIgnoreCase(value) || rsp.name().equalsIgnoreCase(value)) {
          return rsp;
        }
      }
      return null;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  /**
   * Whether a pixel is no-data when any band, or all bands, match the no-data value.
   */
  public enum NoDataInterpretation {
    MATCH_ANY("esriNoDataMatchAny"), MATCH_ALL("esriNoDataMatchAll");

    private final String value;

    NoDataInterpretation(String value) {
      this.value = value;
    }

    public static NoDataInterpretation fromString(String value) {
      for (NoDataInterpretation interpretation : values()) {
        if (interpretation.value.equalsIgnoreCase(value)) {
          return interpretation;
        }
      }
      return null;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  private IMAGE_FORMAT format;
  private PIXEL_TYPE pixelType;
  private String noData;
  private NoDataInterpretation noDataInterpretation;
  private RSP interpolation;
  private int compressionQuality;
  private int[] bandIds;
  private RasterFunction renderingRule;
  private MosaicRule mosaicRule;

  public ImageServiceParameters() {
  }

  /**
   * A copy of the given parameters (none set when it is null); rules and bands are copied too.
   */
  public ImageServiceParameters(ImageServiceParameters other) {
    if (other != null) {
      this.format = other.format;
      this.pixelType = other.pixelType;
      this.noData = other.noData;
      this.noDataInterpretation = other.noDataInterpretation;
      this.interpolation = other.interpolation;
      this.compressionQuality = other.compressionQuality;
      this.bandIds = other.bandIds == null ? null : other.bandIds.clone();
      this.renderingRule = other.renderingRule == null ? null : new RasterFunction(other.renderingRule);
      this.mosaicRule = other.mosaicRule == null ? null : new MosaicRule(other.mosaicRule);
    }
  }

  public IMAGE_FORMAT getFormat() {
    return format;
  }

  public void setFormat(IMAGE_FORMAT format) {
    this.format = format;
  }

  public PIXEL_TYPE getPixelType() {
    return pixelType;
  }

  public String getNoData() {
    return noData;
  }

  public void setNoData(String noData) {
    this.noData = noData;
  }

  public NoDataInterpretation getNoDataInterpretation() {
    return noDataInterpretation;
  }

  public void setNoDataInterpretation(NoDataInterpretation noDataInterpretation) {
    this.noDataInterpretation = noDataInterpretation;
  }

  public RSP getInterpolation() {
    return interpolation;
  }

  public void setInterpolation(RSP interpolation) {
    this.interpolation = interpolation;
  }

  /**
   * The JPEG quality, 1 to 100; 0 when not set.
   */
  public int getCompressionQuality() {
    return compressionQuality;
  }

  public void setCompressionQuality(int compressionQuality) {
    this.compressionQuality = compressionQuality;
  }

  public int[] getBandIds() {
    return bandIds;
  }

  public void setBandIds(int[] bandIds) {
    this.bandIds = bandIds;
  }

  public RasterFunction getRenderingRule() {
    return renderingRule;
  }

  public void setRenderingRule(RasterFunction renderingRule) {
    this.renderingRule = renderingRule;
  }

  public MosaicRule getMosaicRule() {
    return mosaicRule;
  }

  public void setMosaicRule(MosaicRule mosaicRule) {
    this.mosaicRule = mosaicRule;
  }

}

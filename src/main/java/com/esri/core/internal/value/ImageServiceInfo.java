package com.esri.core.internal.value;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.MosaicRule;
import com.esri.core.map.TimeInfo;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * What an image service describes itself as: name, extents, scales, bands, pixel size and type,
 * copyright, time, and the mosaic method, operator and sort it uses by default.
 */
public class ImageServiceInfo {

  private String name;
  private String description;
  private MapGeometry extent;
  private Envelope initialExtent;
  private double minScale;
  private double maxScale;
  private int bandCount;
  private double pixelSizeX;
  private double pixelSizeY;
  private ImageServiceParameters.PIXEL_TYPE pixelType;
  private String copyrightText;
  private TimeInfo timeInfo;
  private int mosaicMethod = -1;
  private int mosaicOperation = -1;
  private String sortField;
  private String sortValue;

  /**
   * Reads the service's JSON. The parser must be on START_OBJECT (or just before it), otherwise
   * null is returned; it is left on the matching END_OBJECT.
   */
  @SneakyThrows
  public static ImageServiceInfo fromJson(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    ImageServiceInfo info = new ImageServiceInfo();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String field = parser.getCurrentName();
      JsonToken token = parser.nextToken();
      if (token == JsonToken.VALUE_NULL) {
        continue;
      }

      if ("name".equals(field)) {
        info.name = parser.getText();
      } else if ("description".equals(field) || "serviceDescription".equals(field)) {
        if (info.description == null || "description".equals(field)) {
          info.description = parser.getText();
        }
      } else if ("extent".equals(field)) {
        info.extent = GeometryEngine.jsonToGeometry(parser);
      } else if ("initialExtent".equals(field)) {
        MapGeometry mapGeometry = GeometryEngine.jsonToGeometry(parser);
        if (mapGeometry != null && mapGeometry.getGeometry() instanceof Envelope) {
          info.initialExtent = (Envelope) mapGeometry.getGeometry();
        }
      } else if ("minScale".equals(field)) {
        info.minScale = parser.getValueAsDouble();
      } else if ("maxScale".equals(field)) {
        info.maxScale = parser.getValueAsDouble();
      } else if ("bandCount".equals(field)) {
        info.bandCount = parser.getValueAsInt();
      } else if ("pixelSizeX".equals(field)) {
        info.pixelSizeX = parser.getValueAsDouble();
      } else if ("pixelSizeY".equals(field)) {
        info.pixelSizeY = parser.getValueAsDouble();
      } else if ("pixelType".equals(field)) {
        info.pixelType = ImageServiceParameters.PIXEL_TYPE.fromString(parser.getText());
      } else if ("copyrightText".equals(field)) {
        info.copyrightText = parser.getText();
      } else if ("timeInfo".equals(field)) {
        info.timeInfo = TimeInfo.fromJson(parser);
      } else if ("defaultMosaicMethod".equals(field)) {
        info.mosaicMethod = toMosaicMethod(parser.getText());
      } else if ("mosaicOperator".equals(field)) {
        info.mosaicOperation = toMosaicOperation(parser.getText());
      } else if ("sortField".equals(field)) {
        info.sortField = parser.getText();
      } else if ("sortValue".equals(field)) {
        info.sortValue = parser.getText();
      } else {
        parser.skipChildren();
      }
    }
    return info;
  }

  /**
   * The MosaicRule method code for a service's method name ("Center", "ByAttribute"...), with or
   * without the "esriMosaic" prefix; -1 for an unknown name.
   */
  static int toMosaicMethod(String name) {
    String method = name == null ? "" : name.replaceFirst("^esriMosaic", "").toLowerCase();
    if (method.equals("none")) {
      return MosaicRule.METHOD_NONE;
    } else if (method.equals("center")) {
      return MosaicRule.METHOD_CENTER;
    } else if (method.equals("northwest")) {
      return MosaicRule.METHOD_NORTHWEST;
    } else if (method.equals("nadir")) {
      return MosaicRule.METHOD_NADIR;
    } else if (method.equals("viewpoint")) {
      return MosaicRule.METHOD_VIEWPOINT;
    } else if (method.equals("byattribute") || method.equals("attribute")) {
      return MosaicRule.METHOD_ATTRIBUTE;
    } else if (method.equals("lockraster")) {
      return MosaicRule.METHOD_LOCKRASTER;
    } else if (method.equals("seamline")) {
      return MosaicRule.METHOD_SEAMLINE;
    }
    return -1;
  }

  /**
   * The MosaicRule operation code for a service's operator name ("First", "MT_FIRST"...); -1 for
   * an unknown name.
   */
  static int toMosaicOperation(String name) {
    String operation = name == null ? "" : name.replaceFirst("^MT_", "").toLowerCase();
    if (operation.equals("first")) {
      return MosaicRule.OPERATION_FIRST;
    } else if (operation.equals("last")) {
      return MosaicRule.OPERATION_LAST;
    } else if (operation.equals("min")) {
      return MosaicRule.OPERATION_MIN;
    } else if (operation.equals("max")) {
      return MosaicRule.OPERATION_MAX;
    } else if (operation.equals("mean")) {
      return MosaicRule.OPERATION_MEAN;
    } else if (operation.equals("blend")) {
      return MosaicRule.OPERATION_BLEND;
    } else if (operation.equals("sum")) {
      return MosaicRule.OPERATION_SUM;
    }
    return -1;
  }

  public String getName() {
    return name;
  }

  /**
   * The full extent with its spatial reference, or null when the service gives none.
   */
  public MapGeometry getExtent() {
    return extent;
  }

  public Envelope getInitialExtent() {
    return initialExtent;
  }

  public double getMinScale() {
    return minScale;
  }

  public double getMaxScale() {
    return maxScale;
  }

  public int getBandCount() {
    return bandCount;
  }

  public double getPixelSizeX() {
    return pixelSizeX;
  }

  public double getPixelSizeY() {
    return pixelSizeY;
  }

  public ImageServiceParameters.PIXEL_TYPE getPixelType() {
    return pixelType;
  }

  public String getCopyrightText() {
    return copyrightText;
  }

  public TimeInfo getTimeInfo() {
    return timeInfo;
  }

  /**
   * The default mosaic method as a MosaicRule METHOD_ code; -1 when the service names none.
   */
  public int getMosaicMethod() {
    return mosaicMethod;
  }

  /**
   * The mosaic operator as a MosaicRule OPERATION_ code; -1 when the service names none.
   */
  public int getMosaicOperation() {
    return mosaicOperation;
  }

  public String getSortField() {
    return sortField;
  }

  public String getSortValue() {
    return sortValue;
  }

}

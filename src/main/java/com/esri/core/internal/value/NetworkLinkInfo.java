package com.esri.core.internal.value;

import com.esri.core.internal.util.JsonUtils;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A KML network link as the KML service lists it: the document it loads (href) and how and when
 * it is refreshed. {"id":..,"name":..,"visibility":..,"href":..,"refreshMode":..,
 * "refreshInterval":..,"viewRefreshMode":..,"viewRefreshTime":..,"viewFormat":..,
 * "viewBoundScale":..,"httpQuery":..}; the refresh times are in seconds.
 */
public class NetworkLinkInfo extends KMLFeatureInfo {

  private String href;
  private String refreshMode;
  private int refreshInterval;
  private String viewRefreshMode;
  private int viewRefreshTime;
  private String viewFormat;
  private double viewBoundScale = -1;
  private String httpQuery;

  public NetworkLinkInfo() {
    type = Type.NETWORK_LINK;
  }

  /**
   * The parser must be on START_OBJECT (or just before it), otherwise null is returned; it is
   * left on the matching END_OBJECT.
   */
  @SneakyThrows
  public static NetworkLinkInfo fromJson(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    NetworkLinkInfo link = new NetworkLinkInfo();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String field = parser.getCurrentName();
      JsonToken token = parser.nextToken();
      String text = token == JsonToken.VALUE_NULL ? null : parser.getText();
      if ("type".equals(field)) {
        parser.skipChildren();
      } else if (readMember(link, field, parser)) {
        continue;
      } else if ("href".equals(field)) {
        link.href = text;
      } else if ("refreshMode".equals(field)) {
        link.refreshMode = text;
      } else if ("refreshInterval".equals(field)) {
        link.refreshInterval = parser.getValueAsInt();
      } else if ("viewRefreshMode".equals(field)) {
        link.viewRefreshMode = text;
      } else if ("viewRefreshTime".equals(field)) {
        link.viewRefreshTime = parser.getValueAsInt();
      } else if ("viewFormat".equals(field)) {
        link.viewFormat = text;
      } else if ("viewBoundScale".equals(field)) {
        link.viewBoundScale = parser.getValueAsDouble(-1);
      } else if ("httpQuery".equals(field)) {
        link.httpQuery = text;
      } else {
        parser.skipChildren();
      }
    }
    return link;
  }

  public String getHref() {
    return href;
  }

  /**
   * "onChange", "onInterval" or "onExpire".
   */
  public String getRefreshMode() {
    return refreshMode;
  }

  public int getRefreshInterval() {
    return refreshInterval;
  }

  /**
   * "never", "onStop", "onRequest" or "onRegion".
   */
  public String getViewRefreshMode() {
    return viewRefreshMode;
  }

  public int getViewRefreshTime() {
    return viewRefreshTime;
  }

  /**
   * The query appended to the href with the view's bounds ("BBOX=[bboxWest],..."); null when the
   * link sends no view.
   */
  public String getViewFormat() {
    return viewFormat;
  }

  /**
   * How much larger than the view the bounds sent are; -1 when not set.
   */
  public double getViewBoundScale() {
    return viewBoundScale;
  }

  public String getHttpQuery() {
    return httpQuery;
  }

}

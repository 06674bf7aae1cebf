package com.esri.core.map.bing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A Bing Maps REST response: its status, the brand logo and copyright to show, and the resources
 * of its resource sets, each read as an instance of the given Result class.
 * {"statusCode":200,"statusDescription":"OK","authenticationResultCode":..,"brandLogoUri":..,
 * "copyright":..,"errorDetails":[..],"resourceSets":[{"estimatedTotal":..,"resources":[..]}]}
 */
public class Response {

  private final Class<? extends Result> resultClass;

  private URL brandLogoUri;
  private List<String> errorDetails = new ArrayList<String>();
  private List<Result> results;

  public Response(Class<? extends Result> resultClass) {
    this.resultClass = resultClass;
  }

  /**
   * Reads the response. The parser must be on START_OBJECT (or just before it), otherwise an
   * EsriServiceException is thrown. A response that names errors and no resources has a null
   * result list and the errors in getErrorDetails.
   */
  public void fromJson(JsonParser parser) throws IOException {
    if (!JsonUtils.isStartObject(parser)) {
      throw new EsriServiceException("This response cannot be parsed.");
    }

    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String name = parser.getCurrentName();
      JsonToken token = parser.nextToken();

      if ("brandLogoUri".equals(name)) {
        brandLogoUri = token == JsonToken.VALUE_NULL ? null : new URL(parser.getText());
      } else if ("errorDetails".equals(name) && token == JsonToken.START_ARRAY) {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          errorDetails.add(parser.getText());
        }
      } else if ("resourceSets".equals(name) && token == JsonToken.START_ARRAY) {
        results = new ArrayList<Result>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          readResourceSet(parser);
        }
      } else {
        parser.skipChildren();
      }
    }
  }

  private void readResourceSet(JsonParser parser) throws IOException {
    if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
      parser.skipChildren();
      return;
    }
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String name = parser.getCurrentName();
      JsonToken token = parser.nextToken();
      if ("resources".equals(name) && token == JsonToken.START_ARRAY) {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          results.add(newResult(parser));
        }
      } else {
        parser.skipChildren();
      }
    }
  }

  private Result newResult(JsonParser parser) throws IOException {
    Result result;
    try {
      result = resultClass.newInstance();
    } catch (InstantiationException e) {
      throw new IllegalStateException(resultClass.getName() + " cannot be created", e);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(resultClass.getName() + " cannot be created", e);
    }
    // resourceSets[] > {} > resources[] > {}
    result.fromJson(parser, 4);
    return result;
  }

  /**
   * Where the logo to show with the imagery is; null when the response names none.
   */
  public URL getBrandLogoUri() {
    return brandLogoUri;
  }

  /**
   * The resources of every resource set, in order; null when the response had none.
   */
  public List<Result> getResults() {
    return results;
  }

}

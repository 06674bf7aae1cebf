package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * An error a service reported ({"code":..,"message":..,"details":[..]}, or "description" in place
 * of "message"), or an exception met on the way to the service.
 */
public class ServerError implements Serializable {

  private static final long serialVersionUID = 1L;

  private int code = -1;
  private String message;
  private List<String> details = new ArrayList<String>();
  private Throwable throwable;

  public ServerError(String message) {
    this.message = message;
  }

  public ServerError(Throwable throwable) {
    this.throwable = throwable;
    this.message = throwable == null ? null : throwable.getMessage();
  }

  ServerError() {
  }

  /**
   * Reads the error object. The parser must be on START_OBJECT, otherwise null is returned; it is
   * left on the matching END_OBJECT.
   */
  @SneakyThrows
  public static ServerError fromJson(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    ServerError error = new ServerError();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String field = parser.getCurrentName();
      parser.nextToken();

      if ("code".equals(field)) {
        error.code = parser.getValueAsInt();
      } else if ("message".equals(field) || ("description".equals(field) && error.message == null)) {
        error.message = parser.getText();
      } else if ("details".equals(field)) {
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            error.details.add(parser.getText());
          }
        } else {
          parser.skipChildren();
        }
      } else {
        parser.skipChildren();
      }
    }
    return error;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  /**
   * The exception behind the error; for an error the service reported, one that carries its
   * message, details and code.
   */
  public Throwable getThrowable() {
    if (throwable != null) {
      return throwable;
    }
    StringBuilder text = new StringBuilder(message == null ? "" : message);
    for (String detail : details) {
      text.append(text.length() > 0 ? " " : "").append(detail);
    }
    return new com.esri.core.io.EsriServiceException(code, text.toString());
  }

  @Override
  public String toString() {
    return "ServerError [code=" + code + ", message=" + message + ", details=" + details + "]";
  }

}

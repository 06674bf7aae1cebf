/*
 * Unchecked exception holding a numeric code and message, built directly or parsed from a
 * service's JSON error. fromJson walks a Jackson streaming parser from an object start, reading
 * code, message and details and descending into an "error" wrapper; fromGeotriggerJson scans the
 * raw text instead. getMessage returns the message field, so the values the parsers set are what
 * callers see.
 */
package com.esri.core.io;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class EsriServiceException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  int code;

  String message;

  /**
   * Used by the parsers; the superclass message stays null and code stays 0 until set.
   */
  EsriServiceException() {
  }

  public EsriServiceException(int code, String message) {
    super(message);
        
    this.message = message;
    this.code = code;
  }
  
  public EsriServiceException(String message) {
    super(message);
            
    this.message = message;
  }

  public int getCode() {
    return code;
  }
  
  public static EsriServiceException fromGeotriggerJson(String json){
    EsriServiceException ex = new EsriServiceException();
    
    // Matches only the exact text "code":498 with no space after the colon; anything else becomes
    // 400.
    if(json.contains("\"code\":498")){
      ex.code = 498;
    }else{
      ex.code = 400; // bad request
    }
     
    String totalMessage = "";
    
    int lastIndex = json.indexOf("\"message\":");
    
    // For {"error":{"message":"bad"}} the substring runs from the quote before bad to the next
    // quote, giving "bad; " once quotes are removed; every later "message": key appends the same
    // way.
    while(lastIndex > 0){
      totalMessage += json.substring(lastIndex + "\"message\":".length(), json.indexOf("\"", lastIndex + "\"message\":".length() + 1)).replaceAll("\"", "");
      totalMessage += "; ";
      
      lastIndex = json.indexOf("\"message\":", lastIndex + "\"message\":".length() + 1);
    }
    
    ex.message = totalMessage;
    
    return ex;
  }

  public static EsriServiceException fromJson(JsonParser jsonParser) {
    try {

      JsonToken t = jsonParser.getCurrentToken();
      // Callers must handle null when the parser is not positioned at an object start.
      if (t != JsonToken.START_OBJECT) {
        return null;
      }

      EsriServiceException ex = new EsriServiceException();
      String details = "";

      while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
        String name = jsonParser.getCurrentName();
        jsonParser.nextToken();
        if ("code".equals(name)) {
          ex.code = jsonParser.getIntValue();
        } else if ("message".equals(name)) {
          ex.message = jsonParser.getText();
        } else if ("details".equals(name)) {
          t = jsonParser.getCurrentToken();
          if (t == JsonToken.START_ARRAY) {
            // Each detail goes on its own line after the message: message "Failed" with details
            // ["a","b"] becomes "Failed\na\nb\n".
            details += "\n";
            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
              details += jsonParser.getText() + "\n";
            }
          }
        } else if (!"error".equals(name)) {
          // A response's {"error":{..}} wrapper is read into, so its members are this object's.
          jsonParser.skipChildren();
        }
      }
      if (details.length() > 0) {
        ex.message = (ex.message == null ? "" : ex.message) + details;
      }
      return ex;
    } catch (Exception e) {
      // Parser failures are rethrown unchecked, with the original as cause.
      throw new RuntimeException(e);
    }
  }

  public String getMessage() {
    return message;
  }
}

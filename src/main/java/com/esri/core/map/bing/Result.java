package com.esri.core.map.bing;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * One resource of a Bing Maps REST response; each kind of resource reads its own JSON.
 */
public interface Result {

  /**
   * Reads the resource object the parser is on, leaving the parser on its END_OBJECT.
   * currentDepth is how deep in the response the object lies.
   */
  public void fromJson(JsonParser parser, int currentDepth) throws JsonParseException, IOException;

}

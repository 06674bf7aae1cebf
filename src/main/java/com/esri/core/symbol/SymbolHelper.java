package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * Builds a symbol from its JSON by its "type": esriSMS, esriSLS, esriSFS, esriPMS or esriTS.
 */
public class SymbolHelper implements SymbolFactory {

  /**
   * The symbol the node describes; null for a null node, a node without a type or an unknown
   * type.
   */
  @SneakyThrows
  public static Symbol parseSymbol(JsonNode node) {
    if (node == null || !node.isObject()) {
      return null;
    }
    String type = JsonUtils.getStringOrNull(node, "type");
    if (SimpleMarkerSymbol.TYPE.equals(type)) {
      return new SimpleMarkerSymbol(node);
    } else if (SimpleLineSymbol.TYPE.equals(type)) {
      return new SimpleLineSymbol(node);
    } else if (SimpleFillSymbol.TYPE.equals(type)) {
      return new SimpleFillSymbol(node);
    } else if (PictureMarkerSymbol.TYPE.equals(type)) {
      return new PictureMarkerSymbol(node);
    } else if (TextSymbol.TYPE.equals(type)) {
      return new TextSymbol(node);
    }
    return null;
  }

  /**
   * Reads the symbol object the parser is on (or just before), leaving the parser on its last
   * token.
   */
  @SneakyThrows
  public static Symbol createSymbol(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }
    return parseSymbol(JsonUtils.readTree(parser));
  }

  @Override
  public Symbol getSymbol(JsonParser parser) {
    return createSymbol(parser);
  }

}

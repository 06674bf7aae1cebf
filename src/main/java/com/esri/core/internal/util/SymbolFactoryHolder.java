/*
 * Keeps one static SymbolFactory that parseSymbol delegates JSON parsing to. Until
 * setSymbolFactory installs one, parseSymbol returns null.
 */
package com.esri.core.internal.util;

import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolFactory;

import org.codehaus.jackson.JsonParser;

public final class SymbolFactoryHolder {

  private static SymbolFactory symbolFactory;

  public static Symbol parseSymbol(JsonParser parser) {
    // The local copy makes the null check and the call use the same reference.
    SymbolFactory factory = symbolFactory;
    if (factory == null)
      return null;

    return factory.getSymbol(parser);
  }

  public static void setSymbolFactory(SymbolFactory symbolFactory) {
    SymbolFactoryHolder.symbolFactory = symbolFactory;
  }

}

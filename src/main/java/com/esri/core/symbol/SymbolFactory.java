package com.esri.core.symbol;

import org.codehaus.jackson.JsonParser;

/**
 * A factory interface for creating symbols from JSON.
 */
public interface SymbolFactory 
{
  /**
   * Creates a symbol from the given JSON parser.
   * @param parser the parser to read the symbol from.
   * @return an instance of a symbol.
   */
  public Symbol getSymbol(JsonParser parser);
}

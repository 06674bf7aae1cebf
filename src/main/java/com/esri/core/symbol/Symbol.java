package com.esri.core.symbol;

import java.io.Serializable;

/**
 * Represents the base interface for all symbols. A symbol can be copied and
 * written as JSON.
 */
public interface Symbol extends Serializable 
{
  /*
   * Returns a new copy of this symbol object.
   */
  public Symbol copy();

  /*
   * Returns JSON representation of the symbol.
   */
  public String toJson();
}

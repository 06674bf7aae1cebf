/*
 * Maps the alignment strings "map" and "screen" to constants and back, with toString returning the
 * string that fromString accepts.
 */
package com.esri.core.symbol;

/**
 * Represents alignment of the symbol.
 */
public enum SymbolAlignment
{
  MAP("map"),
  SCREEN("screen");
  
  public static SymbolAlignment fromString(String alignment)
  {
    // null and empty input have no alignment
    if (alignment == null || alignment.isEmpty())
      return null;
    
    SymbolAlignment type[] = values();
    for(SymbolAlignment t : type)
    {
      // The match is exact and case-sensitive, so "Map" or " map" finds nothing and gives null.
      if(t.value.equals(alignment))
      {
        return t;
      }
    }
    
    return null;
  }
  
  private String value;
  
  SymbolAlignment(String value)
  {
    this.value = value;
  }
  
  @Override
  public final String toString()
  {
    return this.value;
  }
}

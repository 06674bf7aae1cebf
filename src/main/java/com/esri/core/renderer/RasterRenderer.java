package com.esri.core.renderer;

/**
 *  Provides rendering methods for rendering a raster.
 */
public interface RasterRenderer
{
   /**
    * Returns the whole renderer as a complete JSON object string.
    */
   String toJson();
}

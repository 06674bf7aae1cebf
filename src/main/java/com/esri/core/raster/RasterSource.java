package com.esri.core.raster;

/**
 * A source of raster data for a RasterLayer, held by the map engine under a handle. A handle
 * of 0 means the engine could not open the source.
 */
public abstract class RasterSource {

	protected long id;

	/**
	 * The engine's handle of this source.
	 */
	public long getId() {
		return id;
	}
}

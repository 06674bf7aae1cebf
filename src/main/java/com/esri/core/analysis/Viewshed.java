package com.esri.core.analysis;

/**
 * The viewshed analysis function: which cells of an elevation raster can be seen from an
 * observer point, held by the map engine under a handle.
 */
public class Viewshed {

	private long id;

	public Viewshed() {
		this.id = nativeCreate();
	}

	public long getId() {
		return id;
	}

	private static native long nativeCreate();
}

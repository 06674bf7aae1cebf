package com.esri.android.map;

/**
 * Called on the GL thread after nativeMapSetup has applied the new size.
 */
interface MapSurface$SizeChangedListener {

		void onMapSurfaceSizeChanged();
	}

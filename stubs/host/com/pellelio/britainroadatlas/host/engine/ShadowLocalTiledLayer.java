// Stand-in for the map engine's native library (runtimecore_java): the native methods of the layer
// that shows a local tile package. Initializing reads the tile package file (TilePackage): its
// spatial reference, levels of detail and full extent. A file that is no tile package fails the
// initialization.
package com.pellelio.britainroadatlas.host.engine;

import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.pellelio.britainroadatlas.host.engine.MapEngine.LayerState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ArcGISLocalTiledLayer.class, isInAndroidSdk = false)
public class ShadowLocalTiledLayer extends ShadowLayer {

	@Implementation
	protected long nativeCreateLayer() {
		return MapEngine.createLayer(layer, false);
	}

	@Implementation
	protected boolean nativeInitialize(long nativeHandle, String path) {
		LayerState state = MapEngine.layer(nativeHandle);
		if (state == null) {
			return false;
		}
		boolean initialized = state.initializeTiles(path);
		MapEngine.layerInitialized(state);
		return initialized;
	}

	@Implementation
	protected int nativeGetSpatialReference(long nativeHandle) {
		LayerState state = MapEngine.layer(nativeHandle);
		if (state == null) {
			return 0;
		}
		synchronized (state) {
			return state.wkid;
		}
	}
}

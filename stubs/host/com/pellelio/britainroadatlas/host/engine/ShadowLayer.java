// Stand-in for the map engine's native library (runtimecore_java): the native methods of the base
// layer (com.esri.android.map.Layer) that the app reaches. The layer's native state (its extents) is
// kept in MapEngine under the layer's handle.
package com.pellelio.britainroadatlas.host.engine;

import com.esri.android.map.Layer;
import com.pellelio.britainroadatlas.host.engine.MapEngine.LayerState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = Layer.class, isInAndroidSdk = false)
public class ShadowLayer {
	@RealObject
	protected Layer layer;

	@Implementation
	protected double[] nativeGetFullExtent(long handle) {
		LayerState state = MapEngine.layer(handle);
		return state == null ? null : state.fullExtent();
	}

	/** The initial extent set on the layer, else its full extent. */
	@Implementation
	protected double[] navtiveGetInitialExtent(long handle) {
		LayerState state = MapEngine.layer(handle);
		return state == null ? null : state.initialExtent();
	}

	@Implementation
	protected void nativeSetInitialExtent(long handle, double xMin, double yMin, double xMax, double yMax) {
		LayerState state = MapEngine.layer(handle);
		if (state != null) {
			synchronized (state) {
				state.initialExtent = new double[] { xMin, yMin, xMax, yMax };
			}
		}
	}

	@Implementation
	protected void nativeSetOpacity(long handle, float opacity) {
		rendered(handle);
	}

	@Implementation
	protected void nativeSetVisible(long handle, boolean visible) {
		rendered(handle);
	}

	@Implementation
	protected void nativeRelease(long handle) {
		MapEngine.releaseLayer(handle);
	}

	/** What the layer shows changed: the map it is in is asked for a frame. */
	static void rendered(long handle) {
		LayerState state = MapEngine.layer(handle);
		MapEngine.MapState map = state == null ? null : MapEngine.map(state.mapHandle);
		if (map != null) {
			MapEngine.scheduleRender(map);
		}
	}
}

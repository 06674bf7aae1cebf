// Stand-in for the map engine's native library (runtimecore_java): the native methods of the base
// layer (com.esri.android.map.Layer) that the app reaches. The layer's native state (extents,
// scales, name, visibility, opacity, render dpi) is kept in MapEngine under the layer's handle.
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
	protected double nativeGetMaxScale(long handle) {
		LayerState state = MapEngine.layer(handle);
		return state == null ? 0 : state.maxScale();
	}

	@Implementation
	protected double nativeGetMinScale(long handle) {
		LayerState state = MapEngine.layer(handle);
		return state == null ? 0 : state.minScale();
	}

	@Implementation
	protected void nativeSetMaxScale(long handle, double maxScale) {
		LayerState state = MapEngine.layer(handle);
		if (state != null) {
			synchronized (state) {
				state.maxScale = maxScale;
			}
		}
	}

	@Implementation
	protected void nativeSetMinScale(long handle, double minScale) {
		LayerState state = MapEngine.layer(handle);
		if (state != null) {
			synchronized (state) {
				state.minScale = minScale;
			}
		}
	}

	@Implementation
	protected float nativeGetRenderPixelsPerInch(long handle) {
		LayerState state = MapEngine.layer(handle);
		return state == null ? -1 : state.renderDpi();
	}

	@Implementation
	protected void nativeSetRenderPixelsPerInch(long handle, float dpi) {
		LayerState state = MapEngine.layer(handle);
		if (state != null) {
			synchronized (state) {
				state.renderDpi = dpi;
			}
		}
	}

	@Implementation
	protected void nativeSetName(long handle, String name) {
		LayerState state = MapEngine.layer(handle);
		if (state != null) {
			synchronized (state) {
				state.name = name;
			}
		}
	}

	@Implementation
	protected void nativeSetOpacity(long handle, float opacity) {
		LayerState state = MapEngine.layer(handle);
		if (state != null) {
			synchronized (state) {
				state.opacity = opacity;
			}
			rendered(state);
		}
	}

	@Implementation
	protected void nativeSetVisible(long handle, boolean visible) {
		LayerState state = MapEngine.layer(handle);
		if (state != null) {
			synchronized (state) {
				state.visible = visible;
			}
			rendered(state);
		}
	}

	/** Locks the layer while the caller works on it; the handle locked is the layer's. */
	@Implementation
	protected long nativeLock(long handle) {
		LayerState state = MapEngine.layer(handle);
		if (state == null) {
			return 0;
		}
		synchronized (state) {
			state.locks++;
		}
		return handle;
	}

	@Implementation
	protected long nativeUnlock(long handle) {
		LayerState state = MapEngine.layer(handle);
		if (state == null) {
			return 0;
		}
		synchronized (state) {
			if (state.locks > 0) {
				state.locks--;
			}
		}
		return handle;
	}

	@Implementation
	protected void nativeRelease(long handle) {
		MapEngine.releaseLayer(handle);
	}

	/** What the layer shows changed: the map it is in is asked for a frame. */
	static void rendered(LayerState state) {
		MapEngine.MapState map = MapEngine.map(state.mapHandle);
		if (map != null) {
			MapEngine.scheduleRender(map);
		}
	}
}

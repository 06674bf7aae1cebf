// Stand-in for the map engine's native library (runtimecore_java): the native methods of the
// graphics layer (com.esri.android.map.GraphicsLayer). The native layer keeps each graphic's shape,
// symbol, visibility and selection, and the renderer; it draws nothing.
package com.pellelio.britainroadatlas.host.engine;

import com.esri.android.map.GraphicsLayer;
import com.pellelio.britainroadatlas.host.engine.MapEngine.GraphicState;
import com.pellelio.britainroadatlas.host.engine.MapEngine.LayerState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GraphicsLayer.class, isInAndroidSdk = false)
public class ShadowGraphicsLayer extends ShadowLayer {

	@Implementation
	protected long nativeCreateLayer(boolean staticRendering) {
		long handle = MapEngine.createLayer(layer, true);
		LayerState state = MapEngine.layer(handle);
		synchronized (state) {
			state.staticRendering = staticRendering;
		}
		return handle;
	}

	@Implementation
	protected void nativeAddGraphic(long handle, int id, byte[] shape, String symbolJson) {
		LayerState state = MapEngine.layer(handle);
		if (state != null) {
			synchronized (state) {
				state.graphicsById.put(id, new GraphicState(shape, symbolJson));
			}
			rendered(state);
		}
	}

	@Implementation
	protected void nativeUpdateGraphic(long handle, int id, byte[] shape, String symbolJson) {
		LayerState state = MapEngine.layer(handle);
		if (state != null) {
			synchronized (state) {
				GraphicState graphic = state.graphicsById.get(id);
				if (graphic == null) {
					state.graphicsById.put(id, new GraphicState(shape, symbolJson));
				} else {
					graphic.shape = shape;
					graphic.symbolJson = symbolJson;
				}
			}
			rendered(state);
		}
	}

	@Implementation
	protected void nativeRemoveGraphic(long handle, int id) {
		LayerState state = MapEngine.layer(handle);
		if (state != null) {
			synchronized (state) {
				state.graphicsById.remove(id);
			}
			rendered(state);
		}
	}

	@Implementation
	protected void nativeRemoveAll(long handle) {
		LayerState state = MapEngine.layer(handle);
		if (state != null) {
			synchronized (state) {
				state.graphicsById.clear();
			}
			rendered(state);
		}
	}

	@Implementation
	protected void nativeSetGraphicVisible(long handle, int id, boolean visible) {
		LayerState state = MapEngine.layer(handle);
		if (state != null) {
			synchronized (state) {
				GraphicState graphic = state.graphicsById.get(id);
				if (graphic != null) {
					graphic.visible = visible;
				}
			}
			rendered(state);
		}
	}

	@Implementation
	protected void nativeSetGraphicSelected(long handle, int id, boolean selected) {
		LayerState state = MapEngine.layer(handle);
		if (state != null) {
			synchronized (state) {
				GraphicState graphic = state.graphicsById.get(id);
				if (graphic != null) {
					graphic.selected = selected;
				}
			}
			rendered(state);
		}
	}

	@Implementation
	protected void nativeSetRenderer(long handle, String rendererJson) {
		LayerState state = MapEngine.layer(handle);
		if (state != null) {
			synchronized (state) {
				state.rendererJson = rendererJson;
			}
			rendered(state);
		}
	}
}

// Stand-in for the map engine's native library (runtimecore_java): the native methods of the
// graphics layer (com.esri.android.map.GraphicsLayer). It draws nothing: a change to the graphics or
// the renderer asks the map the layer is in for a frame.
package com.pellelio.britainroadatlas.host.engine;

import com.esri.android.map.GraphicsLayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GraphicsLayer.class, isInAndroidSdk = false)
public class ShadowGraphicsLayer extends ShadowLayer {

	@Implementation
	protected long nativeCreateLayer(boolean staticRendering) {
		return MapEngine.createLayer(layer, true);
	}

	@Implementation
	protected void nativeAddGraphic(long handle, int id, byte[] shape, String symbolJson) {
		rendered(handle);
	}

	@Implementation
	protected void nativeUpdateGraphic(long handle, int id, byte[] shape, String symbolJson) {
		rendered(handle);
	}

	@Implementation
	protected void nativeRemoveGraphic(long handle, int id) {
		rendered(handle);
	}

	@Implementation
	protected void nativeRemoveAll(long handle) {
		rendered(handle);
	}

	@Implementation
	protected void nativeSetGraphicVisible(long handle, int id, boolean visible) {
		rendered(handle);
	}

	@Implementation
	protected void nativeSetGraphicSelected(long handle, int id, boolean selected) {
		rendered(handle);
	}

	@Implementation
	protected void nativeSetRenderer(long handle, String rendererJson) {
		rendered(handle);
	}
}

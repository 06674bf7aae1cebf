package com.esri.core.analysis;

import com.esri.core.renderer.ColormapRenderer;

/**
 * Gives a viewshed's output the colours of a colormap renderer (one colour for visible cells,
 * one for hidden ones).
 */
public class ViewshedRendererUtil {

	private ViewshedRendererUtil() {
	}

	/**
	 * Passes the renderer's JSON to the engine's viewshed function. Any failure of the
	 * renderer's JSON is rethrown unchecked.
	 */
	public static void applyColormap(Viewshed viewshed, ColormapRenderer renderer) {
		if (viewshed == null || viewshed.getId() == 0L || renderer == null)
			return;
		try {
			nativeSetColormap(viewshed.getId(), renderer.toJson());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static native void nativeSetColormap(long viewshedId, String colormapJson);
}

// Stand-in for the map engine's native library (runtimecore_java): the native methods of the map
// surface (com.esri.android.map.MapSurface) that the app reaches. Each hands the call to MapEngine,
// which keeps the map's state and does its arithmetic; rendering is a no-op.
package com.pellelio.britainroadatlas.host.engine;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.pellelio.britainroadatlas.host.engine.MapEngine.MapState;

import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(className = "com.esri.android.map.MapSurface", isInAndroidSdk = false)
public class ShadowMapSurface extends ShadowEngineGLSurfaceView {
	@RealObject
	private GLSurfaceView surface;

	@Resetter
	public static void resetEngine() {
		MapEngine.reset();
	}

	@Implementation
	protected long nativeMapCreate(String cachePath, int width, int height, float dpi, boolean antiAliasing) {
		return MapEngine.createMap(surface, width, height, dpi);
	}

	@Implementation
	protected void nativeMapRelease(long nativeHandle) {
		MapEngine.releaseMap(nativeHandle);
	}

	@Implementation
	protected long nativeDeviceCreate() {
		return MapEngine.newHandle();
	}

	@Implementation
	protected void nativeMapSetup(long nativeHandle, int w, int h) {
		MapState map = MapEngine.map(nativeHandle);
		if (map != null) {
			map.setSize(w, h);
			MapEngine.scheduleRender(map);
		}
	}

	/** Rendering into a bitmap draws nothing into it; the bitmap is handed back as it is. */
	@Implementation
	protected boolean nativeMapRenderToFile(long nativeHandle, float x, float y, Bitmap bitmap, long deviceHandle) {
		return MapEngine.map(nativeHandle) != null && bitmap != null;
	}

	@Implementation
	protected String[] nativeMapGetSpatialReference(long nativeHandle) {
		MapState map = MapEngine.map(nativeHandle);
		if (map == null) {
			return null;
		}
		synchronized (map) {
			if (!map.hasSpatialReference()) {
				return null;
			}
			return new String[] { map.wkid > 0 ? String.valueOf(map.wkid) : null, map.wkt };
		}
	}

	@Implementation
	protected boolean nativeSetSpatialReference(long nativeHandle, int wkid, String wkt, double xmin, double ymin,
			double xmax, double ymax) {
		MapState map = MapEngine.map(nativeHandle);
		return map != null && MapEngine.setSpatialReference(map, wkid, wkt, xmin, ymin, xmax, ymax);
	}

	@Implementation
	protected double[] nativeQueryExtent(long nativeHandle) {
		MapState map = MapEngine.map(nativeHandle);
		return map == null ? null : map.extent();
	}

	@Implementation
	protected double[] nativeMapToMapPoint(long nativeHandle, float x, float y) {
		MapState map = MapEngine.map(nativeHandle);
		return map == null ? null : map.toMap(x, y);
	}

	@Implementation
	protected float[] nativeMapToScreenPoint(long nativeHandle, double x, double y) {
		MapState map = MapEngine.map(nativeHandle);
		return map == null ? null : map.toScreen(x, y);
	}

	@Implementation
	protected int nativeMapAddLayer(long nativeHandle, long layerHandle, int index) {
		return MapEngine.addLayer(nativeHandle, layerHandle, index);
	}

	@Implementation
	protected void nativeMapRemoveLayerAtIndex(long mapHandle, long layerHandle, int index) {
		MapEngine.removeLayer(mapHandle, layerHandle);
	}

	@Implementation
	protected double[] nativeMapGetMapAnchor(long nativeHandle) {
		MapState map = MapEngine.map(nativeHandle);
		if (map == null) {
			return null;
		}
		synchronized (map) {
			return map.hasView() ? new double[] { map.centerX, map.centerY } : null;
		}
	}

	/** Centres the map on the point at once; false: no animation runs. */
	@Implementation
	protected boolean nativeMapSetMapAnchor(long nativeHandle, double x, double y, boolean animate) {
		return move(nativeHandle, map -> {
			map.centerX = x;
			map.centerY = y;
		});
	}

	@Implementation
	protected void nativeMapSetExtent(long nativeHandle, double xmin, double ymin, double xmax, double ymax) {
		MapState map = MapEngine.map(nativeHandle);
		if (map != null) {
			map.setExtent(xmin, ymin, xmax, ymax);
			MapEngine.scheduleRender(map);
		}
	}

	@Implementation
	protected double nativeMapGetResolution(long nativeHandle) {
		MapState map = MapEngine.map(nativeHandle);
		if (map == null) {
			return Double.NaN;
		}
		synchronized (map) {
			return map.resolution;
		}
	}

	/** Sets the resolution about the centre; false: no animation runs. */
	@Implementation
	protected boolean nativeMapSetResolution(long nativeHandle, double resolution, boolean animate) {
		return resolution > 0 && move(nativeHandle,
				map -> map.setResolutionAt(resolution, map.width / 2.0, map.height / 2.0));
	}

	@Implementation
	protected double nativeMapGetScale(long nativeHandle) {
		MapState map = MapEngine.map(nativeHandle);
		return map == null ? Double.NaN : map.scale();
	}

	/** Centres the map on the map point at the scale. */
	@Implementation
	protected boolean nativeMapSetScaleAt(long nativeHandle, double scale, double centerPointX, double centerPointY) {
		return scale > 0 && move(nativeHandle, map -> {
			map.centerX = centerPointX;
			map.centerY = centerPointY;
			map.resolution = scale / map.scalePerResolution();
		});
	}

	/** Moves the map content by x, y pixels (right and down). */
	@Implementation
	protected boolean nativeMapPan(long nativeHandle, float x, float y, boolean animate) {
		return move(nativeHandle, map -> map.pan(x, y));
	}

	/** Zooms in by the factor about the screen point, which keeps its map point. */
	@Implementation
	protected boolean nativeMapZoomAt(long nativeHandle, double factor, float x, float y, boolean animate) {
		return factor > 0 && move(nativeHandle, map -> map.setResolutionAt(map.resolution / factor, x, y));
	}

	@Implementation
	protected double nativeMapGetOrientation(long nativeHandle) {
		MapState map = MapEngine.map(nativeHandle);
		if (map == null) {
			return 0;
		}
		synchronized (map) {
			return map.rotation;
		}
	}

	@Implementation
	protected boolean nativeMapSetOrientation(long nativeHandle, double degrees, boolean animate) {
		return move(nativeHandle, map -> map.setRotationAt(degrees, map.width / 2.0, map.height / 2.0));
	}

	@Implementation
	protected boolean nativeMapSetOrientationAt(long nativeHandle, double degrees, float x, float y, boolean animate) {
		return move(nativeHandle, map -> map.setRotationAt(degrees, x, y));
	}

	/** Locks the map for a frame; the handle locked is the map's. */
	@Implementation
	protected long nativeLock(long nativeHandle) {
		return MapEngine.map(nativeHandle) == null ? 0 : nativeHandle;
	}

	@Implementation
	protected long nativeUnlock(long nativeHandle) {
		return MapEngine.map(nativeHandle) == null ? 0 : nativeHandle;
	}

	/**
	 * Moves the map at once (the move replaces any pending fit), then asks for a frame. False: no
	 * animation runs.
	 */
	private static boolean move(long nativeHandle, Consumer<MapState> change) {
		MapState map = MapEngine.map(nativeHandle);
		if (map != null) {
			synchronized (map) {
				map.moved();
				change.accept(map);
			}
			MapEngine.scheduleRender(map);
		}
		return false;
	}
}

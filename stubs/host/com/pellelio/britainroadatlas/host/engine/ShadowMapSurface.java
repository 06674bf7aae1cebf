// Stand-in for the map engine's native library (runtimecore_java): the native methods of the map
// surface (com.esri.android.map.MapSurface) that the app reaches. Each hands the call to MapEngine,
// which keeps the map's state and does its arithmetic; rendering is a no-op.
package com.pellelio.britainroadatlas.host.engine;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.pellelio.britainroadatlas.host.engine.MapEngine.MapState;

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
	protected void nativeSetAnimating(long nativeHandle, boolean animating) {
		MapState map = MapEngine.map(nativeHandle);
		if (map != null) {
			synchronized (map) {
				map.animating = animating;
			}
		}
	}

	@Implementation
	protected void nativeMapSetup(long nativeHandle, int w, int h) {
		MapState map = MapEngine.map(nativeHandle);
		if (map != null) {
			map.setSize(w, h);
			MapEngine.scheduleRender(map);
		}
	}

	@Implementation
	protected void nativeMapUnPause(long handle, long deviceHandle) {
		MapState map = MapEngine.map(handle);
		if (map != null) {
			synchronized (map) {
				map.paused = false;
			}
		}
	}

	@Implementation
	protected void nativeMapPause(long handle, boolean pause, long deviceHandle) {
		MapState map = MapEngine.map(handle);
		if (map != null) {
			synchronized (map) {
				map.paused = pause;
			}
		}
	}

	@Implementation
	protected void nativeSetBackground(long nativeHandle, int[] top, int[] bottom, float centerX, float centerY) {
		MapState map = MapEngine.map(nativeHandle);
		if (map != null) {
			synchronized (map) {
				map.backgroundTop = top == null ? null : top.clone();
				map.backgroundBottom = bottom == null ? null : bottom.clone();
			}
			MapEngine.scheduleRender(map);
		}
	}

	/** Rendering draws nothing. */
	@Implementation
	protected void nativeMapRender(long nativeHandle, long deviceHandle) {
	}

	/** Rendering into a bitmap draws nothing into it; the bitmap is handed back as it is. */
	@Implementation
	protected boolean nativeMapRenderToFile(long nativeHandle, float x, float y, Bitmap bitmap, long deviceHandle) {
		return MapEngine.map(nativeHandle) != null && bitmap != null;
	}

	@Implementation
	protected void nativeForceRedraw(long nativeHandle) {
		if (MapEngine.map(nativeHandle) != null) {
			surface.requestRender();
		}
	}

	@Implementation
	protected double[] nativeMapGetMaxExtent(long nativeHandle) {
		MapState map = MapEngine.map(nativeHandle);
		return map == null ? null : map.maxExtent();
	}

	@Implementation
	protected void nativeMapSetMaxExtent(long nativeHandle, double xmin, double ymin, double xmax, double ymax) {
		MapState map = MapEngine.map(nativeHandle);
		if (map != null) {
			synchronized (map) {
				map.maxExtent = new double[] { xmin, ymin, xmax, ymax };
			}
		}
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
	protected int nativeMapGetLayerCount(long nativeHandle) {
		MapState map = MapEngine.map(nativeHandle);
		if (map == null) {
			return 0;
		}
		synchronized (map) {
			return map.layers.size();
		}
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
		MapState map = MapEngine.map(nativeHandle);
		if (map != null) {
			synchronized (map) {
				map.moved();
				map.centerX = x;
				map.centerY = y;
			}
			MapEngine.scheduleRender(map);
		}
		return false;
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
		MapState map = MapEngine.map(nativeHandle);
		if (map != null && resolution > 0) {
			synchronized (map) {
				map.moved();
				map.setResolutionAt(resolution, map.width / 2.0, map.height / 2.0);
			}
			MapEngine.scheduleRender(map);
		}
		return false;
	}

	/** Sets the resolution keeping the map point under the screen point where it is. */
	@Implementation
	protected boolean nativeMapSetResolutionAt(long nativeHandle, double resolution, float x, float y, boolean animate) {
		MapState map = MapEngine.map(nativeHandle);
		if (map != null && resolution > 0) {
			synchronized (map) {
				map.moved();
				map.setResolutionAt(resolution, x, y);
			}
			MapEngine.scheduleRender(map);
		}
		return false;
	}

	@Implementation
	protected double nativeMapGetScale(long nativeHandle) {
		MapState map = MapEngine.map(nativeHandle);
		return map == null ? Double.NaN : map.scale();
	}

	@Implementation
	protected boolean nativeMapSetScale(long nativeHandle, double scale, boolean animate) {
		MapState map = MapEngine.map(nativeHandle);
		if (map != null && scale > 0) {
			synchronized (map) {
				map.moved();
				map.setResolutionAt(scale / map.scalePerResolution(), map.width / 2.0, map.height / 2.0);
			}
			MapEngine.scheduleRender(map);
		}
		return false;
	}

	/** Centres the map on the map point at the scale. */
	@Implementation
	protected boolean nativeMapSetScaleAt(long nativeHandle, double scale, double centerPointX, double centerPointY) {
		MapState map = MapEngine.map(nativeHandle);
		if (map != null && scale > 0) {
			synchronized (map) {
				map.moved();
				map.centerX = centerPointX;
				map.centerY = centerPointY;
				map.resolution = map.clamp(scale / map.scalePerResolution());
			}
			MapEngine.scheduleRender(map);
		}
		return false;
	}

	/** Moves the map content by x, y pixels (right and down). */
	@Implementation
	protected boolean nativeMapPan(long nativeHandle, float x, float y, boolean animate) {
		MapState map = MapEngine.map(nativeHandle);
		if (map != null) {
			synchronized (map) {
				map.moved();
				map.pan(x, y);
			}
			MapEngine.scheduleRender(map);
		}
		return false;
	}

	/** Zooms in by the factor (the resolution is divided by it) about the centre. */
	@Implementation
	protected boolean nativeMapZoom(long nativeHandle, double scale) {
		MapState map = MapEngine.map(nativeHandle);
		if (map != null && scale > 0) {
			synchronized (map) {
				map.moved();
				map.setResolutionAt(map.resolution / scale, map.width / 2.0, map.height / 2.0);
			}
			MapEngine.scheduleRender(map);
		}
		return false;
	}

	/** Zooms in by the factor about the screen point, which keeps its map point. */
	@Implementation
	protected boolean nativeMapZoomAt(long nativeHandle, double factor, float x, float y, boolean animate) {
		MapState map = MapEngine.map(nativeHandle);
		if (map != null && factor > 0) {
			synchronized (map) {
				map.moved();
				map.setResolutionAt(map.resolution / factor, x, y);
			}
			MapEngine.scheduleRender(map);
		}
		return false;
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
		MapState map = MapEngine.map(nativeHandle);
		if (map != null) {
			synchronized (map) {
				map.moved();
				map.setRotationAt(degrees, map.width / 2.0, map.height / 2.0);
			}
			MapEngine.scheduleRender(map);
		}
		return false;
	}

	@Implementation
	protected boolean nativeMapSetOrientationAt(long nativeHandle, double degrees, float x, float y, boolean animate) {
		MapState map = MapEngine.map(nativeHandle);
		if (map != null) {
			synchronized (map) {
				map.moved();
				map.setRotationAt(degrees, x, y);
			}
			MapEngine.scheduleRender(map);
		}
		return false;
	}

	@Implementation
	protected void nativeSetMinScale(long nativeHandle, double scale) {
		MapState map = MapEngine.map(nativeHandle);
		if (map != null) {
			synchronized (map) {
				map.minScale = scale;
			}
		}
	}

	@Implementation
	protected void nativeSetMaxScale(long nativeHandle, double scale) {
		MapState map = MapEngine.map(nativeHandle);
		if (map != null) {
			synchronized (map) {
				map.maxScale = scale;
			}
		}
	}

	@Implementation
	protected void nativeSetMinResolution(long nativeHandle, double scale) {
		MapState map = MapEngine.map(nativeHandle);
		if (map != null) {
			synchronized (map) {
				map.minResolution = scale;
			}
		}
	}

	@Implementation
	protected void nativeSetMaxResolution(long nativeHandle, double scale) {
		MapState map = MapEngine.map(nativeHandle);
		if (map != null) {
			synchronized (map) {
				map.maxResolution = scale;
			}
		}
	}

	/** The minimum scale set, else the one the maximum resolution gives; 0 for none. */
	@Implementation
	protected double nativeGetMinScale(long nativeHandle) {
		MapState map = MapEngine.map(nativeHandle);
		if (map == null) {
			return 0;
		}
		synchronized (map) {
			if (map.minScale > 0) {
				return map.minScale;
			}
			return map.maxResolution > 0 ? map.maxResolution * map.scalePerResolution() : 0;
		}
	}

	/** The maximum scale set, else the one the minimum resolution gives; 0 for none. */
	@Implementation
	protected double nativeGetMaxScale(long nativeHandle) {
		MapState map = MapEngine.map(nativeHandle);
		if (map == null) {
			return 0;
		}
		synchronized (map) {
			if (map.maxScale > 0) {
				return map.maxScale;
			}
			return map.minResolution > 0 ? map.minResolution * map.scalePerResolution() : 0;
		}
	}

	/** The minimum resolution set, else the one the maximum scale gives; NaN for none. */
	@Implementation
	protected double nativeGetMinResolution(long nativeHandle) {
		MapState map = MapEngine.map(nativeHandle);
		if (map == null) {
			return Double.NaN;
		}
		synchronized (map) {
			if (map.minResolution > 0) {
				return map.minResolution;
			}
			return map.maxScale > 0 ? map.maxScale / map.scalePerResolution() : Double.NaN;
		}
	}

	/** The maximum resolution set, else the one the minimum scale gives; NaN for none. */
	@Implementation
	protected double nativeGetMaxResolution(long nativeHandle) {
		MapState map = MapEngine.map(nativeHandle);
		if (map == null) {
			return Double.NaN;
		}
		synchronized (map) {
			if (map.maxResolution > 0) {
				return map.maxResolution;
			}
			return map.minScale > 0 ? map.minScale / map.scalePerResolution() : Double.NaN;
		}
	}

	@Implementation
	protected void nativeSetInteracting(long nativeHandle, boolean interacting) {
		MapState map = MapEngine.map(nativeHandle);
		if (map != null) {
			synchronized (map) {
				map.interacting = interacting;
			}
		}
	}

	/** Locks the map for a frame; the handle locked is the map's. */
	@Implementation
	protected long nativeLock(long nativeHandle) {
		MapState map = MapEngine.map(nativeHandle);
		if (map == null) {
			return 0;
		}
		synchronized (map) {
			map.locks++;
		}
		return nativeHandle;
	}

	@Implementation
	protected long nativeUnlock(long nativeHandle) {
		MapState map = MapEngine.map(nativeHandle);
		if (map == null) {
			return 0;
		}
		synchronized (map) {
			if (map.locks > 0) {
				map.locks--;
			}
		}
		return nativeHandle;
	}
}

// Stand-in for the map engine's native library (runtimecore_java), which renders the map and is not
// available here. It draws nothing. It keeps what the native side keeps and the app reads back: the
// maps (surface size, spatial reference, centre, resolution, rotation, layers) and the layers (spatial
// reference, extents), and does the map's arithmetic
// (extent, scale, screen <-> map points, pan and zoom). Like the native side it calls back into the
// library's Java code: the surface's spatialReferenceInitialized() and requestRender(boolean), and the
// layer's updateSpatialReferenceStatus(int). Those calls go through the main looper, as the native
// side calls back from its own thread after the call that caused them has returned.
// The shadows in this package (registered in robolectric.properties) hand the native calls here.
package com.pellelio.britainroadatlas.host.engine;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

final class MapEngine {
	/** Metres in one degree along the equator (2 pi 6378137 / 360). */
	static final double METRES_PER_DEGREE = 111319.49079327357;
	static final double METRES_PER_INCH = 0.0254;

	private static final AtomicLong nextHandle = new AtomicLong(1);
	private static final Map<Long, MapState> maps = new ConcurrentHashMap<Long, MapState>();
	private static final Map<Long, LayerState> layers = new ConcurrentHashMap<Long, LayerState>();

	private MapEngine() {
	}

	static void reset() {
		maps.clear();
		layers.clear();
	}

	static long newHandle() {
		return nextHandle.getAndIncrement();
	}

	static MapState map(long handle) {
		return handle == 0 ? null : maps.get(handle);
	}

	static LayerState layer(long handle) {
		return handle == 0 ? null : layers.get(handle);
	}

	static long createMap(Object surface, int width, int height, float dpi) {
		MapState map = new MapState(newHandle(), surface, width, height, dpi);
		maps.put(map.handle, map);
		return map.handle;
	}

	static void releaseMap(long handle) {
		MapState map = maps.remove(handle);
		if (map != null) {
			synchronized (map) {
				for (long layerHandle : map.layers) {
					LayerState layer = layer(layerHandle);
					if (layer != null) {
						layer.mapHandle = 0;
					}
				}
				map.layers.clear();
			}
		}
	}

	static long createLayer(Object javaLayer, boolean graphics) {
		LayerState layer = new LayerState(newHandle(), javaLayer, graphics);
		layers.put(layer.handle, layer);
		return layer.handle;
	}

	static void releaseLayer(long handle) {
		LayerState layer = layers.remove(handle);
		if (layer != null && layer.mapHandle != 0) {
			MapState map = map(layer.mapHandle);
			if (map != null) {
				synchronized (map) {
					map.layers.remove(Long.valueOf(handle));
				}
			}
			layer.mapHandle = 0;
		}
	}

	/**
	 * Puts the layer into the map's drawing order at the index (appended when the index is negative
	 * or past the end) and returns its position, or -1 when either handle is unknown or the layer is
	 * in another map. The layer is settled with the map once the caller has returned.
	 */
	static int addLayer(long mapHandle, long layerHandle, int index) {
		final MapState map = map(mapHandle);
		final LayerState layer = layer(layerHandle);
		if (map == null || layer == null) {
			return -1;
		}
		int position;
		synchronized (map) {
			if (layer.mapHandle != 0 && layer.mapHandle != mapHandle) {
				return -1;
			}
			map.layers.remove(Long.valueOf(layerHandle));
			position = index < 0 || index > map.layers.size() ? map.layers.size() : index;
			map.layers.add(position, layerHandle);
			layer.mapHandle = mapHandle;
			layer.reported = false;
		}
		settleLater(map, layer);
		return position;
	}

	static void removeLayer(long mapHandle, long layerHandle) {
		MapState map = map(mapHandle);
		LayerState layer = layer(layerHandle);
		if (map != null) {
			synchronized (map) {
				map.layers.remove(Long.valueOf(layerHandle));
			}
			scheduleRender(map);
		}
		if (layer != null && layer.mapHandle == mapHandle) {
			layer.mapHandle = 0;
		}
	}

	/**
	 * Called when a layer's own initialization has ended: a layer already in a map is settled with
	 * it. A failure is not reported here: the layer's Java side reports its own failure to the map
	 * it is in.
	 */
	static void layerInitialized(final LayerState layer) {
		final MapState map = map(layer.mapHandle);
		if (map != null && layer.status > 0) {
			synchronized (map) {
				layer.reported = false;
			}
			settleLater(map, layer);
		}
	}

	/** Settles the layer with the map once the caller has returned. */
	private static void settleLater(final MapState map, final LayerState layer) {
		post(new Runnable() {
			@Override
			public void run() {
				settle(map, layer);
			}
		});
	}

	/**
	 * What the native side does once a layer is in a map: a failed layer is reported as failed; the
	 * first layer with a spatial reference gives the map its spatial reference and initial extent,
	 * and the surface is told (spatialReferenceInitialized); a layer in the map's spatial reference,
	 * or with none of its own, is reported as loaded, one in another reference as not matching.
	 * A layer still initializing is settled when its initialization ends.
	 */
	static void settle(MapState map, LayerState layer) {
		boolean initialized = false;
		int status;
		synchronized (map) {
			if (map(map.handle) != map || layer.mapHandle != map.handle || layer.reported || layer.status == 0) {
				return;
			}
			if (layer.status < 0) {
				status = -1;
			} else if (!map.hasSpatialReference()) {
				if (!layer.hasSpatialReference()) {
					// a layer without a reference of its own waits for the map's
					return;
				}
				map.wkid = layer.wkid;
				map.wkt = layer.wkt;
				map.initialExtent(layer.initialExtent());
				initialized = true;
				status = 1;
			} else if (!layer.hasSpatialReference() || map.sameSpatialReference(layer)) {
				status = 1;
			} else {
				status = 0;
			}
			layer.reported = true;
		}
		if (initialized) {
			Object surface = map.surface.get();
			if (surface != null) {
				ReflectionHelpers.callInstanceMethod(surface, "spatialReferenceInitialized");
			}
		}
		updateStatus(layer, status);
		if (initialized) {
			settleAll(map, layer);
		}
		scheduleRender(map);
	}

	/** Settles the map's layers (but the one given) that waited for the map's spatial reference. */
	private static void settleAll(MapState map, LayerState settled) {
		List<Long> waiting;
		synchronized (map) {
			waiting = new ArrayList<Long>(map.layers);
		}
		for (long handle : waiting) {
			LayerState other = layer(handle);
			if (other != null && other != settled) {
				settle(map, other);
			}
		}
	}

	/**
	 * Gives a map without a spatial reference the given one and extent, and tells the surface
	 * (spatialReferenceInitialized) once the caller has returned. False when the map has one already.
	 */
	static boolean setSpatialReference(final MapState map, int wkid, String wkt, double xmin, double ymin,
			double xmax, double ymax) {
		synchronized (map) {
			if (map.hasSpatialReference() || (wkid <= 0 && (wkt == null || wkt.length() == 0))) {
				return false;
			}
			map.wkid = wkid;
			map.wkt = wkt;
			if (xmax > xmin && ymax > ymin) {
				map.setExtent(xmin, ymin, xmax, ymax);
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				Object surface = map.surface.get();
				if (surface != null && map(map.handle) == map) {
					ReflectionHelpers.callInstanceMethod(surface, "spatialReferenceInitialized");
					settleAll(map, null);
				}
			}
		});
		scheduleRender(map);
		return true;
	}

	private static void updateStatus(LayerState layer, int status) {
		Object javaLayer = layer.javaLayer.get();
		if (javaLayer != null) {
			ReflectionHelpers.callInstanceMethod(javaLayer, "updateSpatialReferenceStatus",
					ClassParameter.from(int.class, status));
		}
	}

	/**
	 * The map changed: the surface is asked for a frame (requestRender(false): no animation runs,
	 * every change is complete at once), once for all the changes made before the looper runs it.
	 */
	static void scheduleRender(final MapState map) {
		synchronized (map) {
			if (map.renderPending) {
				return;
			}
			map.renderPending = true;
		}
		post(new Runnable() {
			@Override
			public void run() {
				synchronized (map) {
					map.renderPending = false;
				}
				Object surface = map.surface.get();
				if (surface != null && map(map.handle) == map) {
					ReflectionHelpers.callInstanceMethod(surface, "requestRender",
							ClassParameter.from(boolean.class, false));
				}
			}
		});
	}

	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Metres in one unit of the spatial reference: read from the text's last UNIT when there is a
	 * text, else degrees for a geographic id and metres for the others.
	 */
	static double metresPerUnit(int wkid, String wkt) {
		if (wkt != null && wkt.trim().length() > 0) {
			String text = wkt.trim().toUpperCase(Locale.ROOT);
			if (text.startsWith("GEOGCS")) {
				return METRES_PER_DEGREE;
			}
			int unit = text.lastIndexOf("UNIT[");
			if (unit >= 0) {
				int comma = text.indexOf(',', unit);
				int end = text.indexOf(']', unit);
				if (comma > 0 && end > comma) {
					String factor = text.substring(comma + 1, end);
					int next = factor.indexOf(',');
					try {
						return Double.parseDouble((next >= 0 ? factor.substring(0, next) : factor).trim());
					} catch (NumberFormatException e) {
						// no factor: metres
					}
				}
			}
			return 1;
		}
		boolean geographic = (wkid >= 4000 && wkid < 5000) || (wkid >= 37000 && wkid < 38000)
				|| (wkid >= 104000 && wkid < 105000);
		return geographic ? METRES_PER_DEGREE : 1;
	}

	/** One map in the engine: the state behind a MapSurface's map handle. */
	static final class MapState {
		final long handle;
		final WeakReference<Object> surface;
		final List<Long> layers = new ArrayList<Long>();
		final float dpi;
		int width;
		int height;
		int wkid;
		String wkt;
		double centerX = Double.NaN;
		double centerY = Double.NaN;
		double resolution = Double.NaN;
		/** Degrees the map content is turned anticlockwise on the screen. */
		double rotation;
		/** The extent to show at every size of the surface, until the map is moved otherwise. */
		double[] fitExtent;
		boolean renderPending;

		MapState(long handle, Object surface, int width, int height, float dpi) {
			this.handle = handle;
			this.surface = new WeakReference<Object>(surface);
			this.width = width;
			this.height = height;
			this.dpi = dpi;
		}

		synchronized boolean hasSpatialReference() {
			return wkid > 0 || (wkt != null && wkt.length() > 0);
		}

		synchronized boolean sameSpatialReference(LayerState layer) {
			if (wkid > 0 && layer.wkid > 0) {
				return wkid == layer.wkid;
			}
			return wkt != null && wkt.equals(layer.wkt);
		}

		synchronized boolean hasView() {
			return !Double.isNaN(centerX) && !Double.isNaN(centerY) && resolution > 0;
		}

		/** Map units to scale: scale = resolution * metres per unit * dpi / metres per inch. */
		synchronized double scalePerResolution() {
			return metresPerUnit(wkid, wkt) * dpi / METRES_PER_INCH;
		}

		synchronized double scale() {
			return hasView() ? resolution * scalePerResolution() : Double.NaN;
		}

		/** Sets the first extent of the map: the one of its first layer, unless the map was set already. */
		synchronized void initialExtent(double[] extent) {
			if (extent == null) {
				return;
			}
			if (Double.isNaN(centerX) && Double.isNaN(resolution)) {
				fitExtent = extent.clone();
				fit();
				return;
			}
			if (Double.isNaN(centerX) || Double.isNaN(centerY)) {
				centerX = (extent[0] + extent[2]) / 2;
				centerY = (extent[1] + extent[3]) / 2;
			}
			if (Double.isNaN(resolution)) {
				resolution = Math.max((extent[2] - extent[0]) / width, (extent[3] - extent[1]) / height);
			}
		}

		/** Shows fitExtent whole, centred, at the current size. */
		synchronized void fit() {
			double[] e = fitExtent;
			centerX = (e[0] + e[2]) / 2;
			centerY = (e[1] + e[3]) / 2;
			int w = width > 0 ? width : 1;
			int h = height > 0 ? height : 1;
			resolution = Math.max((e[2] - e[0]) / w, (e[3] - e[1]) / h);
		}

		/** The map was moved by a call: a pending fit no longer applies. */
		synchronized void moved() {
			fitExtent = null;
		}

		synchronized void setExtent(double xmin, double ymin, double xmax, double ymax) {
			fitExtent = new double[] { Math.min(xmin, xmax), Math.min(ymin, ymax), Math.max(xmin, xmax),
					Math.max(ymin, ymax) };
			fit();
		}

		synchronized void setSize(int w, int h) {
			width = w;
			height = h;
			if (fitExtent != null) {
				fit();
			}
		}

		/** The map point at a screen point (pixels from the top left corner). */
		synchronized double[] toMap(double x, double y) {
			if (!hasView()) {
				return null;
			}
			double sx = (x - width / 2.0) * resolution;
			double sy = (height / 2.0 - y) * resolution;
			double a = Math.toRadians(rotation);
			double cos = Math.cos(a);
			double sin = Math.sin(a);
			return new double[] { centerX + sx * cos + sy * sin, centerY - sx * sin + sy * cos };
		}

		/** The screen point of a map point. */
		synchronized float[] toScreen(double x, double y) {
			if (!hasView()) {
				return null;
			}
			double mx = x - centerX;
			double my = y - centerY;
			double a = Math.toRadians(rotation);
			double cos = Math.cos(a);
			double sin = Math.sin(a);
			double sx = mx * cos - my * sin;
			double sy = mx * sin + my * cos;
			return new float[] { (float) (width / 2.0 + sx / resolution), (float) (height / 2.0 - sy / resolution) };
		}

		/** Moves the centre so that the map point lies at the screen point. */
		synchronized void keepAt(double[] mapPoint, double x, double y) {
			double sx = (x - width / 2.0) * resolution;
			double sy = (height / 2.0 - y) * resolution;
			double a = Math.toRadians(rotation);
			double cos = Math.cos(a);
			double sin = Math.sin(a);
			centerX = mapPoint[0] - (sx * cos + sy * sin);
			centerY = mapPoint[1] - (-sx * sin + sy * cos);
		}

		/** xmin, ymin, xmax, ymax of what the surface shows; NaN before the map has a view. */
		synchronized double[] extent() {
			if (!hasView()) {
				return new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
			}
			double[][] corners = { toMap(0, 0), toMap(width, 0), toMap(0, height), toMap(width, height) };
			double[] extent = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
			for (double[] c : corners) {
				extent[0] = Math.min(extent[0], c[0]);
				extent[1] = Math.min(extent[1], c[1]);
				extent[2] = Math.max(extent[2], c[0]);
				extent[3] = Math.max(extent[3], c[1]);
			}
			return extent;
		}

		synchronized void setResolutionAt(double value, double x, double y) {
			if (!hasView()) {
				resolution = value;
				return;
			}
			double[] at = toMap(x, y);
			resolution = value;
			keepAt(at, x, y);
		}

		synchronized void setRotationAt(double degrees, double x, double y) {
			if (!hasView()) {
				rotation = degrees;
				return;
			}
			double[] at = toMap(x, y);
			rotation = degrees;
			keepAt(at, x, y);
		}

		/** Moves the content by dx, dy pixels (right and down). */
		synchronized void pan(double dx, double dy) {
			if (!hasView()) {
				return;
			}
			double[] at = toMap(width / 2.0 - dx, height / 2.0 - dy);
			centerX = at[0];
			centerY = at[1];
		}
	}

	/** One layer in the engine: the state behind a Layer's native handle. */
	static final class LayerState {
		final long handle;
		final WeakReference<Object> javaLayer;
		/** 0 initializing, 1 initialized, -1 failed. */
		volatile int status;
		volatile long mapHandle;
		/** Whether the map it is in has been told about it since it was added or initialized. */
		boolean reported;
		int wkid;
		String wkt;
		TilePackage tiles;
		double[] initialExtent;

		LayerState(long handle, Object javaLayer, boolean graphics) {
			this.handle = handle;
			this.javaLayer = new WeakReference<Object>(javaLayer);
			// a graphics layer needs nothing to be ready: it draws in the map's reference
			this.status = graphics ? 1 : 0;
		}

		boolean hasSpatialReference() {
			return wkid > 0 || (wkt != null && wkt.length() > 0);
		}

		/** Opens the tile package at the path; false when it is none. */
		synchronized boolean initializeTiles(String path) {
			try {
				TilePackage read = TilePackage.read(path);
				tiles = read;
				wkid = read.wkid;
				wkt = read.wkt;
				status = 1;
			} catch (IOException e) {
				tiles = null;
				wkid = 0;
				wkt = null;
				status = -1;
			}
			return status > 0;
		}

		synchronized double[] fullExtent() {
			return tiles == null ? null : tiles.fullExtent.clone();
		}

		synchronized double[] initialExtent() {
			return initialExtent != null ? initialExtent.clone() : fullExtent();
		}
	}
}

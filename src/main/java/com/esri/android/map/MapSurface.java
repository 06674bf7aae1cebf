/*
 * Wraps a native map engine in a GLSurfaceView that is also its own renderer. The constructor
 * creates the native map and device handles and installs ContextFactory and ConfigChooser. The GL
 * thread then draws through onDrawFrame, either to the screen or, for captureBitmap, into a
 * RenderRequest bitmap. Navigation methods store the extent in lastExtent, forward to native calls
 * and record whether the native side is animating; requestRender later uses both to refresh
 * feature layers when an animation ends on a new extent. While mapHandle is 0 nearly every method
 * does nothing or returns null, NaN, 0 or false, and ReleaseTask sets it to 0.
 */
package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.RuntimeHelper;
import com.esri.core.internal.tasks.TaskRunner;
import com.esri.core.symbol.Symbol;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MapSurface extends GLSurfaceView implements GLSurfaceView.Renderer {
	static {
		RuntimeHelper.initialize();
	}

	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final HashSet unsupportedModels;
	static {
		// devices on which the last flag of nativeMapCreate is turned off
		unsupportedModels = new HashSet();
		unsupportedModels.add("PC36100");
		unsupportedModels.add("Nexus One");
	}

	/**
	 * Synchronized list kept in the same order as the native layers. Iterating it must hold its
	 * lock, as refreshFeatureLayers, removeAllLayers and ReleaseTask do.
	 */
	final List<Layer> layers = Collections.synchronizedList(new ArrayList<Layer>());
	final AtomicBoolean releasing = new AtomicBoolean(false);
	/**
	 * Set to 1 by spatialReferenceInitialized and back to 0 by ReleaseTask; isReady reads it.
	 */
	final AtomicInteger initState = new AtomicInteger(0);
	/**
	 * Geometric mean of the display's x and y dpi, set in init. In edit mode it stays at 120.
	 */
	private float dpi = 120f;
	SpatialReference spatialReference = null;
	final RenderRequest renderRequest = new RenderRequest();
	final AtomicInteger pauseState = new AtomicInteger(OFF); // 0 - off, 1 - on, -1 - paused
	transient final Handler handler;
	final transient TaskRunner taskRunner = new TaskRunner();
	private volatile boolean animating = false;
	SizeChangedListener sizeChangedListener = null;
	boolean wrapAround = false;
	/**
	 * Extent captured before each navigation call; requestRender compares against it once
	 * animation stops.
	 */
	private Envelope lastExtent = null;
	private boolean interacting = false;
	volatile ContextFactory contextFactory;
	/**
	 * 0 means there is no native map: it was never created, the view is in edit mode, or
	 * ReleaseTask released it. resume creates a new one.
	 */
	volatile long mapHandle = 0;
	final String cachePath;
	volatile long deviceHandle = 0;
	WeakReference loadTask;
	/**
	 * One instance per surface, which ContextFactory.destroyContext runs on a new thread; its
	 * synchronized block serializes runs that overlap.
	 */
	Runnable releaseTask = new ReleaseTask(this);
	private MapAnimationListener animationListener;

	public MapSurface(final Context context, final Handler handler) {
		super(context);
		this.handler = handler;

		// In the layout editor no native code runs, so mapHandle stays 0 and every guarded method
		// does nothing.
		if (isInEditMode()) {
			this.cachePath = null;
		} else {
			File cacheDir = RuntimeHelper.getCacheDirectory(context);
			this.cachePath = (cacheDir != null) ? cacheDir.getAbsolutePath() : null;
			init(context);
		}
	}

	private void init(final Context context) {
		// get the display resolution first
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		// For example, an xdpi of 160 and a ydpi of 250 give sqrt(40000) = 200.
		this.dpi = (float) Math.sqrt(metrics.xdpi * metrics.ydpi);

		contextFactory = new ContextFactory(this);
		setEGLContextFactory(contextFactory);
		// Requires exact RGB565 with no alpha and accepts any depth and stencil size.
		setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, 0, 0));
		setRenderer(this);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setRenderMode(RENDERMODE_WHEN_DIRTY);

		// The 100 by 100 size is provisional; onSurfaceChanged later passes the real size to
		// nativeMapSetup. The last flag is true only above Android 2.2 (Froyo) and on models not
		// in unsupportedModels.
		mapHandle = nativeMapCreate(this.cachePath, 100, 100, this.dpi, Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && !unsupportedModels.contains(Build.MODEL));
		deviceHandle = nativeDeviceCreate();
	}

	/**
	 * Recurses through nested group layers. Each non-group layer gets this surface's status
	 * handler and a reference to the surface, and tiled and dynamic layers get their render
	 * resolution; nested group layers themselves are not wired here.
	 */
	private void attachGroupLayers(final GroupLayer parent) {
		Layer[] layers = parent.getLayers();
		if (layers != null && layers.length > 0) {
			for (int i = 0, ii = layers.length; i < ii; i++) {
				Layer layer = layers[i];
				if (layer instanceof GroupLayer) {
					attachGroupLayers((GroupLayer) layer);
				} else {
					layer.statusHandler = handler;
					layer.mapSurface = this;
					if (layer instanceof TiledLayer) {
						applyLayerResolution(layer, TiledLayer.renderDpi);
					} else if (layer instanceof DynamicLayer) {
						applyLayerResolution(layer, DynamicLayer.renderDpi);
					}
				}
			}
		}
	}

	/**
	 * A layer not set to native resolution renders at its type's renderDpi when the display is at
	 * least that dense, and at the display dpi otherwise. For example, with a renderDpi of 96, a
	 * 200 dpi display uses 96 and a 90 dpi display uses 90. A layer set to native resolution
	 * always uses the display dpi.
	 */
	private void applyLayerResolution(final Layer layer, final float scale) {
		if (!layer.isRenderNativeResolution() && dpi >= scale) {
			layer.setRenderPixelsPerInch(scale);
		} else {
			layer.setRenderPixelsPerInch(this.dpi);
		}
	}

	/**
	 * Drains every pending EGL error, logging each one in hex, until eglGetError reports success.
	 */
	static void checkEglError(final String prompt, final EGL10 egl) {
		int error;
		while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
			Log.e("ArcGIS", String.format("%s: EGL error: 0x%x", prompt, error));
		}
	}

	private native long nativeMapCreate(String signature, int width, int height, float dpi, boolean antiAliasing);

	final native void nativeMapRelease(long nativeHandle);

	private native long nativeDeviceCreate();

	native void nativeSetAnimating(long nativeHandle, boolean animating);

	private native void nativeMapSetup(long nativeHandle, int w, int h);

	private native void nativeMapUnPause(long handle, long deviceHandle);

	private native void nativeMapPause(long handle, boolean pause, long deviceHandle);

	native void nativeSetBackground(long nativeHandle, int[] top, int[] bottom, float centerX, float centerY);

	private native void nativeMapRender(long nativeHandle, long deviceHandle);

	private native boolean nativeMapRenderToFile(long nativeHandle, float x, float y, Bitmap bitmap, long deviceHandle);

	native double[] nativeMapGetMaxExtent(long nativeHandle);

	native void nativeMapSetMaxExtent(long nativeHandle, double xmin, double ymin, double xmax, double ymax);

	native double[] nativeMapGetMapAnchor(long nativeHandle);

	native String[] nativeMapGetSpatialReference(long nativeHandle);

	native double[] nativeQueryExtent(long nativeHandle);

	native double[] nativeMapToMapPoint(long nativeHandle, float x, float y);

	native int nativeMapAddLayer(long nativeHandle, long layerHandle, int index);

	native void nativeMapRemoveLayerAtIndex(long mapHandle, long layerHandle, int index);

	native int nativeMapGetLayerCount(long nativeHandle);

	native long nativeGetGPSLayer(final long nativeHandle);

	native float[] nativeMapToScreenPoint(long nativeHandle, double x, double y);

	native boolean nativeMapSetMapAnchor(long nativeHandle, double x, double y, boolean animate);

	native void nativeForceRedraw(long nativeHandle);

	native void nativeCreateGraphicImage(long nativeHandle, String symbolJson, int maxTextureSize, Bitmap bitmap, byte[] geometryShapefile);

	native void nativeCreateGraphicImages(long nativeHandle, int graphicCount, String[] symbolJsons, Object[] shapefiles, int singleWidth, int singleHeight, int maxTextureSize, Bitmap[] bitmaps);

	native void nativeSetMinScale(long nativeHandle, double scale);

	native void nativeSetMaxScale(long nativeHandle, double scale);

	native void nativeSetMinResolution(long nativeHandle, double scale);

	native void nativeSetMaxResolution(long nativeHandle, double scale);

	native double nativeGetMaxResolution(long nativeHandle);

	native double nativeGetMinScale(long nativeHandle);

	native double nativeGetMaxScale(long nativeHandle);

	native double nativeGetMinResolution(long nativeHandle);

	native void nativeSetSelectionColorWidth(long nativeHandle, int colorValue);

	native void nativeToggleMagnifier(long nativeHandle, boolean toggle);

	native void nativeInitMagnifier(long nativeHandle, Bitmap bitmap, Bitmap sourceBitmap);

	native void nativeDisplayMagnifierAt(long nativeHandle, float x, float y);

	native void nativeEnableWrapAround(long nativeHandle);

	native void nativeDisableWrapAround(long nativeHandle);

	native void nativeSetResource(long nativeHandle, String url, byte[] data);

	native void nativeResourceError(long nativeHandle, String url);

	native void nativeSetInteracting(long nativeHandle, boolean interacting);

	native double nativeMapGetOrientation(long nativeHandle);

	native boolean nativeMapSetOrientation(long nativeHandle, double degrees, boolean animate);

	native boolean nativeMapSetOrientationAt(long nativeHandle, double degrees, float x, float y, boolean animate);

	native boolean nativeSetSpatialReference(long nativeHandle, int wkid, String wkt, double xmin, double ymin, double xmax, double ymax);

	native boolean nativeIsWrapAroundEnabled(long nativeHandle);

	native void nativeMapSetExtent(long nativeHandle, double xmin, double ymin, double xmax, double ymax);

	private native double nativeMapGetResolution(long nativeHandle);

	private native boolean nativeMapSetResolution(long nativeHandle, double resolution, boolean animate);

	private native boolean nativeMapSetResolutionAt(long nativeHandle, double resolution, float x, float y, boolean animate);

	private native double nativeMapGetScale(long nativeHandle);

	private native boolean nativeMapSetScale(long nativeHandle, double scale, boolean animate);

	private native boolean nativeMapSetScaleAt(long nativeHandle, double scale, double centerPointX, double centerPointY);

	private native boolean nativeMapPan(long nativeHandle, float x, float y, boolean animate);

	private native boolean nativeMapZoom(long nativeHandle, double scale);

	private native boolean nativeMapZoomAt(long nativeHandle, double factor, float x, float y, boolean animate);

	native long nativeLock(long nativeHandle);

	native long nativeUnlock(long nativeHandle);

	/**
	 * Queues a frame, since the render mode is when-dirty, and records the animating state. While
	 * lastExtent is set, each call with animating false fires onAnimationFinished. If the current
	 * extent then differs from lastExtent, it is stored and the feature layers are refreshed, so
	 * they refetch once for each new extent a navigation settles on.
	 */
	private void requestRender(final boolean animating) {
		super.requestRender();
		this.animating = animating;
		// when animations finished, check if a different extent is set
		if (lastExtent != null && !animating) {
			if (animationListener != null) {
				animationListener.onAnimationFinished();
			}
			Envelope extent = queryExtent();
			if (!lastExtent.equals(extent)) {
				lastExtent = extent;
				refreshFeatureLayers();
			}
		}
		if (animationListener != null) {
			animationListener.onAnimating(animating);
		}
	}

	/**
	 * The download runs on the primary pool, and its result or error comes back to this surface
	 * through ResourceDownloader.
	 */
	private void requestResourceDownload(final String url) {
		taskRunner.primaryPool.submit(new ResourceDownloader(this, this, url));
	}

	/**
	 * Only the first call after initState was 0 posts INITIALIZED. Every call then tries to cache
	 * the spatial reference.
	 */
	private void spatialReferenceInitialized() {
		if (initState.getAndSet(1) != 1) {
			notifyStatus(STATUS.INITIALIZED);
		}
		getSpatialReference();
	}

	/**
	 * Returns null when there is no map, or unless the native side gives exactly four non-NaN
	 * values, read as xmin, ymin, xmax, ymax.
	 */
	private Envelope queryExtent() {
		if (mapHandle != 0) {
			double[] extent = nativeQueryExtent(mapHandle);
			if (extent != null && extent.length == 4
					&& !Double.isNaN(extent[0]) && !Double.isNaN(extent[1])
					&& !Double.isNaN(extent[2]) && !Double.isNaN(extent[3])) {
				return new Envelope(extent[0], extent[1], extent[2], extent[3]);
			}
		}
		return null;
	}

	private void forceRedraw() {
		nativeForceRedraw(mapHandle);
		// Clearing the flag after the redraw lets the next captureBitmap force another redraw.
		renderRequest.renderRequested.set(false);
	}

	/**
	 * Adds the layer to the native map first, then wires it and inserts it into the Java list at
	 * the same index, or appends it when index is negative. A non-negative index must not exceed
	 * the list size. Returns the native layer id, or logs and returns -1 when either handle is 0.
	 */
	int addLayer(final Layer layer, final int index) {
		int layerId = -1;
		if (mapHandle != 0 && layer.nativeHandle != 0) {
			if (layer instanceof TiledLayer) {
				applyLayerResolution(layer, TiledLayer.renderDpi);
			} else if (layer instanceof DynamicLayer) {
				applyLayerResolution(layer, DynamicLayer.renderDpi);
			}
			layerId = nativeMapAddLayer(mapHandle, layer.nativeHandle, index);
			// A negative id means the native map rejected the layer.
			if (layerId < 0) {
				throw new RuntimeException("Failed to add the layer: " + layer);
			}
			layer.statusHandler = handler;
			layer.mapSurface = this;
			if (layer instanceof GroupLayer) {
				attachGroupLayers((GroupLayer) layer);
			}

			if (index < 0) {
				this.layers.add(layer);
			} else {
				this.layers.add(index, layer);
			}

		} else {
			Log.e("ArcGIS", "The map or layer has been destroyed or recycled.");
		}
		return layerId;
	}

	/**
	 * Must not be called on the GL thread: onDrawFrame opens the latch, so waiting there would
	 * block for the full 30 seconds. Returns the request's bitmap once the latch opens or the wait
	 * times out, and null on interrupt or when there is no map. The finally block switches
	 * onDrawFrame back to normal rendering.
	 */
	Bitmap captureBitmap(final float centerX, final float centerY, final int width, final int height) {
		if (this.mapHandle != 0) {
			renderRequest.request(centerX, centerY, width, height);
			// only force a redraw if none is requested yet
			if (renderRequest.renderRequested.compareAndSet(false, true)) {
				forceRedraw();
			}
			try {
				renderRequest.done.await(30, TimeUnit.SECONDS);
				return renderRequest.getBitmap();
			} catch (final InterruptedException e) {
				e.printStackTrace();
			} finally {
				renderRequest.mode = -1;
			}
		}
		return null;
	}

	/**
	 * Renders one symbol on one geometry into a new ARGB_8888 bitmap of the given size, passing
	 * the geometry as shape bytes. Any native failure is logged and rethrown as
	 * IllegalArgumentException. Returns null when the map, symbol or geometry is missing.
	 */
	Bitmap createSwatch(final Symbol symbol, final Geometry geometry, final int width, final int height, final int bgcolor) {
		Bitmap bitmap = null;
		if (mapHandle != 0 && symbol != null && geometry != null) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			try {
				nativeCreateGraphicImage(mapHandle, symbol.toJson(), Color.argb(Color.alpha(bgcolor), Color.blue(bgcolor), Color.green(bgcolor), Color.red(bgcolor)), bitmap, GeometryEngine.geometryToEsriShape(geometry));
			} catch (final Exception e) {
				Log.e("ArcGIS", "Can not create the swatch for the symbol.", e);
				final IllegalArgumentException exception = new IllegalArgumentException(e);
				throw exception;
			}
		}
		return bitmap;
	}

	/**
	 * Converts view pixels to map coordinates. Returns null unless the map is ready and the native
	 * side returns two values.
	 */
	Point screenToMap(final float x, final float y) {
		Point point = null;
		if (mapHandle != 0) {
			if (isReady()) {
				final double[] pt = nativeMapToMapPoint(mapHandle, x, y);
				if (pt != null && pt.length == 2) {
					point = new Point(pt[0], pt[1]);
				}
			}
		}
		return point;
	}

	/**
	 * The inverse of screenToMap; it also returns null for a null point.
	 */
	Point mapToScreen(final Point mapPoint) {
		Point point = null;
		if (mapHandle != 0) {
			if (isReady() && mapPoint != null) {
				final float[] pt = nativeMapToScreenPoint(mapHandle, mapPoint.getX(), mapPoint.getY());
				if (pt != null && pt.length == 2) {
					point = new Point(pt[0], pt[1]);
				}
			}
		}
		return point;
	}

	/**
	 * Holds the list lock so that layers cannot be added or removed during the iteration.
	 */
	public void refreshFeatureLayers() {
		synchronized (layers) {
			Iterator<Layer> iter = layers.iterator();
			while (iter.hasNext()) {
				Layer lay = iter.next();
				if (lay instanceof ArcGISFeatureLayer) {
					((ArcGISFeatureLayer) lay).refresh();
				}
			}
		}
	}

	/**
	 * Does nothing until the map is ready, and an index outside the list throws from layers.get.
	 * The removed layer is detached, so it no longer posts status to this surface.
	 */
	public void removeLayerAt(final int index) {
		if (mapHandle != 0) {
			if (isReady()) {
				Layer layer = layers.get(index);
				if (layer != null) {
					nativeMapRemoveLayerAtIndex(mapHandle, layer.nativeHandle, index);
					layer.statusHandler = null;
					layer.mapSurface = null;
					layers.remove(index);
				}
			}
		}
	}

	/**
	 * Splits each ARGB color into red, green, blue and alpha components from 0 to 255 for the
	 * native background.
	 */
	void setBackground(int topColor, int bottomColor, float centerX, float centerY) {
		if (mapHandle != 0) {
			final int[] topColorRGBA = new int[] { Color.red(topColor), Color.green(topColor), Color.blue(topColor), Color.alpha(topColor) };
			final int[] bottomColorRGBA = new int[] { Color.red(bottomColor), Color.green(bottomColor), Color.blue(bottomColor), Color.alpha(bottomColor) };
			nativeSetBackground(mapHandle, topColorRGBA, bottomColorRGBA, centerX, centerY);
		}
	}

	/**
	 * lock returns 0 when there is no map, so a 0 handle is skipped.
	 */
	void unlock(final long handle) {
		if (handle != 0) {
			nativeUnlock(handle);
		}
	}

	public void initMagnifier(Bitmap maskBitmap, Bitmap borderBitmap)
    {
        if (mapHandle != 0)
		{
			nativeInitMagnifier(mapHandle, maskBitmap, borderBitmap);
		}
    }

	void setAnimationListener(MapAnimationListener listener) {
		this.animationListener = listener;
	}

	/**
	 * internal use
	 */
	void notifyStatus(final STATUS status) {
		// The status travels as an int under the key "status" in the bundle, with this surface as
		// msg.obj.
		final Message msg = handler.obtainMessage();
		final Bundle b = new Bundle();
		b.putInt("status", status.getValue());
		msg.setData(b);
		msg.obj = this;
		handler.sendMessage(msg);
	}

	/**
	 * Null and empty extents are ignored.
	 */
	void setMaxExtent(Envelope extent) {
		if (mapHandle != 0 && extent != null && !extent.isEmpty()) {
			nativeMapSetMaxExtent(mapHandle, extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax());
		}
	}

	/**
	 * internal use only.
	 */
	void reportResourceError(final String url) {
		// Like setResource, drops the result when the map was released during the download.
		if (mapHandle == 0) {
			return;
		}
		nativeResourceError(mapHandle, url);
	}

	void setResource(final String url, final byte[] data) {
		if (mapHandle == 0) {
			return;
		}
		nativeSetResource(mapHandle, url, data);
	}

	/**
	 * Pauses the native map. With <code>false</code> a running map pauses until {@link #resume()}
	 * runs it again (MapView.pause and unpause); with <code>true</code> it pauses for good, as
	 * ReleaseTask does before the map is released.
	 */
	public void setPaused(final boolean paused) {
		pauseNative(paused, mapHandle);
	}

	/**
	 * Synchronized on this, like resume and lock. pauseState moves from OFF to ON in resume, from
	 * ON to OFF on an unpause, and from any state to PAUSED. Because resume only leaves OFF,
	 * PAUSED is final. Each native call happens only on an actual change, so repeated calls do
	 * nothing.
	 */
	synchronized void pauseNative(final boolean paused, long handle) {
		if (handle == 0) {
			return;
		}
		if (paused) {
			if (this.pauseState.getAndSet(PAUSED) != PAUSED) {
				nativeMapPause(handle, true, deviceHandle);
			}
		} else {
			if (this.pauseState.compareAndSet(ON, OFF)) {
				nativeMapPause(handle, false, deviceHandle);
			}
		}
	}

	/**
	 * Like the other navigation methods, it stores the current extent first and returns false when
	 * the map is not ready. It returns true once the native call is made, and animating holds that
	 * call's result.
	 */
	public boolean zoom(final double factor) {
		lastExtent = queryExtent();
		if (mapHandle == 0 || !isReady()) {
			return false;
		}
		animating = nativeMapZoom(mapHandle, factor);
		return true;
	}

	public boolean zoomAt(final double factor, final float x, final float y, final boolean animate) {
		lastExtent = queryExtent();
		if (mapHandle == 0 || !isReady()) {
			return false;
		}
		animating = nativeMapZoomAt(mapHandle, factor, x, y, animate);
		return true;
	}

	/**
	 * A null anchor also returns false.
	 */
	boolean setScaleAt(double scale, Point anchor) {
		lastExtent = queryExtent();
		if (mapHandle == 0 || !isReady() || anchor == null) {
			return false;
		}
		animating = nativeMapSetScaleAt(mapHandle, scale, anchor.getX(), anchor.getY());
		return true;
	}

	boolean setScale(double scale, boolean animate) {
		lastExtent = queryExtent();
		if (mapHandle == 0 || !isReady()) {
			return false;
		}
		animating = nativeMapSetScale(mapHandle, scale, animate);
		return true;
	}

	boolean pan(final float dx, final float dy, boolean animate) {
		lastExtent = queryExtent();
		if (mapHandle == 0 || !isReady()) {
			return false;
		}
		animating = nativeMapPan(mapHandle, dx, dy, animate);
		return true;
	}

	/**
	 * Fits the geometry on screen. Its points (the corners of an envelope, or every vertex of a
	 * path or multipoint) are projected to pixels, and the centre of their bounding box becomes
	 * the new anchor. The new resolution is the current one times the larger of two ratios: box
	 * width over (view width − padding) and box height over (view height − padding). For example,
	 * take a 1000 by 800 view, padding 100, a 450 by 200 px box and resolution 10. The ratios are
	 * 0.5 and about 0.29, so the resolution becomes 5 and the box spans 900 px. A single Point
	 * only recenters; other types, or fewer than two points, return false.
	 */
	public boolean zoomToGeometry(final Geometry geometry, final int paddingPixels, final boolean animate) {
		if (geometry == null || geometry.isEmpty()) {
			return false;
		}
		lastExtent = queryExtent();
		if (mapHandle == 0) {
			return false;
		}
		// Before initialization, the extent is set directly from the envelope when it has positive
		// width and height, but false is still returned.
		if (!isReady()) {
			Envelope extent = new Envelope();
			geometry.queryEnvelope(extent);
			if (!extent.isEmpty() && (extent.getWidth() > 0 && extent.getHeight() > 0)) {
				nativeMapSetExtent(mapHandle, extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax());
			}
			return false;
		}
		Point[] geometryPoints = null;
		if (geometry instanceof Envelope) {
			Envelope e = (Envelope) geometry;
			geometryPoints = new Point[] { e.getUpperLeft(), e.getUpperRight(), e.getLowerLeft(), e.getLowerRight() };
		} else if (geometry instanceof MultiPath) {
			MultiPath path = (MultiPath) geometry;
			geometryPoints = new Point[path.getPointCount()];
			for (int i = 0, ii = geometryPoints.length; i < ii; i++) {
				geometryPoints[i] = path.getPoint(i);
			}
		} else if (geometry instanceof MultiPoint) {
			MultiPoint path = (MultiPoint) geometry;
			geometryPoints = new Point[path.getPointCount()];
			for (int i = 0, ii = geometryPoints.length; i < ii; i++) {
				geometryPoints[i] = path.getPoint(i);
			}
		} else if (geometry instanceof Point) {
			return setMapAnchor((Point) geometry, animate);
		}
		if (geometryPoints == null || geometryPoints.length <= 1) {
			return false;
		}
		double factor = getResolution();
		if (Double.isNaN(factor) || factor <= 0) {
			return false;
		}
		Point upLeft = mapToScreen(geometryPoints[0].copy());
		if (upLeft == null || upLeft.isEmpty()) {
			return false;
		}
		Point lowerRight = upLeft.copy();
		double x, y, x2, y2, cx, cy;
		// Grows the box outward from the first point. A coordinate smaller than the box minimum
		// cannot also exceed its maximum, so else-if is enough.
		for (int i = 0; i < geometryPoints.length; i++) {
			final Point p = mapToScreen(geometryPoints[i]);
			if (p == null || p.isEmpty()) {
				return false;
			}
			x = p.getX();
			y = p.getY();
			x2 = upLeft.getX();
			y2 = upLeft.getY();
			if (x < x2) {
				upLeft.setX(x);
			} else if (x > lowerRight.getX()) {
				lowerRight.setX(x);
			}
			if (y < y2) {
				upLeft.setY(y);
			} else if (y > lowerRight.getY()) {
				lowerRight.setY(y);
			}
		}
		cx = (lowerRight.getX() - upLeft.getX()) / 2d + upLeft.getX();
		cy = (lowerRight.getY() - upLeft.getY()) / 2d + upLeft.getY();
		// Converts the pixel centre back to map coordinates to use as the anchor.
		final Point anchor = toMapPoint(new Point(cx, cy));
		if (anchor == null || anchor.isEmpty()) {
			return false;
		}
		final int width = getWidth();
		final int height = getHeight();
		final int padding;
		// Padding is used only when it is positive and smaller than both view dimensions.
		if (paddingPixels > 0 && (width > paddingPixels && height > paddingPixels)) {
			padding = paddingPixels;
		} else {
			padding = 0;
		}
		final double zoomFactorX = (lowerRight.getX() - upLeft.getX()) / (width - padding);
		final double zoomFactorY = (lowerRight.getY() - upLeft.getY()) / (height - padding);
		final double cumFactor = factor * (zoomFactorX > zoomFactorY ? zoomFactorX : zoomFactorY);
		return setAnchorResolution(anchor, cumFactor, animate);
	}

	/**
	 * Moves the anchor first and then sets the resolution; animating reflects only the resolution
	 * call.
	 */
	boolean setAnchorResolution(final Point anchor, final double factor, final boolean animate) {
		lastExtent = queryExtent();
		if (mapHandle == 0 || !isReady()) {
			return false;
		}
		nativeMapSetMapAnchor(mapHandle, anchor.getX(), anchor.getY(), animate);
		animating = nativeMapSetResolution(mapHandle, factor, animate);
		return true;
	}

	/**
	 * Unlike most navigation methods, this one does not require isReady.
	 */
	boolean setMapAnchor(final Point anchor, final boolean animate) {
		lastExtent = queryExtent();
		if (mapHandle == 0 || anchor == null || anchor.isEmpty()) {
			return false;
		}
		animating = nativeMapSetMapAnchor(mapHandle, anchor.getX(), anchor.getY(), animate);
		return true;
	}

	/**
	 * Passes the well-known id, the text form and the extent bounds; returns false when there is
	 * no map.
	 */
	boolean setSpatialReference(SpatialReference spatialReference, Envelope extent) {
		if (mapHandle != 0) {
			return nativeSetSpatialReference(mapHandle, spatialReference.getID(), spatialReference.getText(), extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax());
		}
		return false;
	}

	/**
	 * Symbols and geometries are paired by index. An empty array is returned when there is no map,
	 * either array is null or their lengths differ. All bitmaps share one size and are filled by a
	 * single native call, and failures are rethrown as IllegalArgumentException.
	 */
	Bitmap[] createSwatches(Symbol[] symbols, Geometry[] geometries, int singleWidth, int singleHeight, int maxTextureSize) {
		Bitmap[] bitmaps = new Bitmap[0];
		if (mapHandle != 0 && symbols != null && geometries != null) {
			if (symbols.length == geometries.length) {
				bitmaps = new Bitmap[symbols.length];
				final String[] specs = new String[symbols.length];
				final Object[] shapes = new Object[symbols.length];
				try {
					for (int i = 0, ii = symbols.length; i < ii; i++) {
						specs[i] = symbols[i].toJson();
						shapes[i] = GeometryEngine.geometryToEsriShape(geometries[i]);
						bitmaps[i] = Bitmap.createBitmap(singleWidth, singleHeight, Bitmap.Config.ARGB_8888);
					}
					nativeCreateGraphicImages(mapHandle, specs.length, specs, shapes, singleWidth, singleHeight, Color.argb(Color.alpha(maxTextureSize), Color.blue(maxTextureSize), Color.green(maxTextureSize), Color.red(maxTextureSize)), bitmaps);
				} catch (final Exception e) {
					Log.e("ArcGIS", "Can not create the swatch for the symbol.", e);
					final IllegalArgumentException exception = new IllegalArgumentException(e);
					throw exception;
				}
			}
		}
		return bitmaps;
	}

	/**
	 * Like screenToMap, but takes a Point whose coordinates are narrowed to float.
	 */
	Point toMapPoint(final Point screenPoint) {
		Point point = null;
		if (mapHandle != 0) {
			if (isReady() && screenPoint != null) {
				final double[] pt = nativeMapToMapPoint(mapHandle, (float) screenPoint.getX(), (float) screenPoint.getY());
				if (pt != null && pt.length == 2) {
					point = new Point(pt[0], pt[1]);
				}
			}
		}
		return point;
	}

	void setMinResolution(double resolution) {
		if (mapHandle != 0) {
			nativeSetMinResolution(mapHandle, resolution);
		}
	}

	public void displayMagnifierAt(final float x, final float y) {
		if (mapHandle != 0) {
			nativeDisplayMagnifierAt(mapHandle, x, y);
		}
	}

	public void setSelectionColorWidth(final int colorValue) {
		if (mapHandle != 0) {
			nativeSetSelectionColorWidth(mapHandle, colorValue);
		}
	}

	/**
	 * The flag is stored even when there is no map; isWrapAroundEnabled reads it.
	 */
	public void setWrapAround(final boolean wrapAround) {
		this.wrapAround = wrapAround;
		if (mapHandle != 0) {
			if (wrapAround) {
				nativeEnableWrapAround(mapHandle);
			} else {
				nativeDisableWrapAround(mapHandle);
			}
		}
	}

	/**
	 * compareAndSet(1, 1) never changes the value, so it is true only while initState is 1.
	 */
	boolean isReady() {
		return initState.compareAndSet(1, 1);
	}

	/**
	 * Neither resolution setter requires isReady.
	 */
	boolean setResolutionAt(double resolution, float centerX, float centerY, boolean animate) {
		lastExtent = queryExtent();
		if (mapHandle != 0) {
			animating = nativeMapSetResolutionAt(mapHandle, resolution, centerX, centerY, animate);
			return true;
		}
		return false;
	}

	boolean setResolution(double resolution, boolean animate) {
		lastExtent = queryExtent();
		if (mapHandle != 0) {
			animating = nativeMapSetResolution(mapHandle, resolution, animate);
			return true;
		}
		return false;
	}

	void setMaxResolution(double resolution) {
		if (mapHandle != 0) {
			nativeSetMaxResolution(mapHandle, resolution);
		}
	}

	public void toggleMagnifier(final boolean on) {
		if (mapHandle != 0) {
			nativeToggleMagnifier(mapHandle, on);
		}
	}

	boolean isAnimating() {
		return animating;
	}

	boolean setOrientationAt(double degrees, float centerX, float centerY, boolean animate) {
		lastExtent = queryExtent();
		if (mapHandle == 0 || !isReady()) {
			return false;
		}
		animating = nativeMapSetOrientationAt(mapHandle, degrees, centerX, centerY, animate);
		return true;
	}

	boolean setOrientation(double degrees, boolean animate) {
		lastExtent = queryExtent();
		if (mapHandle == 0 || !isReady()) {
			return false;
		}
		animating = nativeMapSetOrientation(mapHandle, degrees, animate);
		return true;
	}

	double getScale() {
		if (mapHandle != 0) {
			if (isReady()) {
				return nativeMapGetScale(mapHandle);
			}
		}
		return Double.NaN;
	}

	public void setMaxScale(double scale) {
		if (mapHandle != 0) {
			nativeSetMaxScale(mapHandle, scale);
		}
	}

	/**
	 * Only changes are forwarded to the native map. When there is no map, the stored flag is not
	 * updated either.
	 */
	public void setInteracting(final boolean interacting) {
		if (mapHandle != 0) {
			if (interacting != this.interacting) {
				this.interacting = interacting;
				nativeSetInteracting(mapHandle, interacting);
			}
		}
	}

	/**
	 * Runs on context creation. A released map (handle 0) is recreated at the current view size.
	 * The unpause happens only on the change from OFF to ON, so a surface paused for good stays
	 * paused.
	 */
	public synchronized void resume() {
		if (mapHandle == 0) {
			mapHandle = nativeMapCreate(cachePath, getWidth(), getHeight(), dpi, Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && !unsupportedModels.contains(Build.MODEL));
		}
		if (mapHandle != 0 && pauseState.compareAndSet(OFF, ON)) {
			nativeMapUnPause(mapHandle, deviceHandle);
		}
	}

	public void setMinScale(double scale) {
		if (mapHandle != 0) {
			nativeSetMinScale(mapHandle, scale);
		}
	}

	public double getResolution() {
		if (mapHandle != 0) {
			if (isReady()) {
				return nativeMapGetResolution(mapHandle);
			}
		}
		return Double.NaN;
	}

	/**
	 * Only delegates to the superclass and discards any Throwable.
	 */
	@Override
	public void finalize() {
		try {
			super.finalize();
		} catch (final Throwable e) {
			// ignored
		}
	}

	Point getMapAnchor() {
		Point point = null;
		if (mapHandle != 0) {
			if (isReady()) {
				double[] anchor = nativeMapGetMapAnchor(mapHandle);
				if (anchor != null) {
					if (anchor.length == 2) {
						point = new Point(anchor[0], anchor[1]);
					}
				}
			}
		}
		return point;
	}

	/**
	 * Returns null when there is no map or unless four values come back.
	 */
	Envelope getMaxExtent() {
		Envelope extent = null;
		if (mapHandle != 0) {
			double[] env = nativeMapGetMaxExtent(mapHandle);
			if (env != null) {
				if (env.length == 4) {
					extent = new Envelope(env[0], env[1], env[2], env[3]);
				}
			}
		}
		return extent;
	}

	/**
	 * Builds a closed ring through the native extent's corners: xmin,ymin; xmax,ymin; xmax,ymax;
	 * xmin,ymax. Returns null under the same conditions as queryExtent.
	 */
	public Polygon getExtentPolygon() {
		Polygon boundary = null;
		if (mapHandle != 0) {
			double[] env = nativeQueryExtent(mapHandle);
			if (env != null && env.length == 4 && !Double.isNaN(env[0]) && !Double.isNaN(env[1]) && !Double.isNaN(env[2]) && !Double.isNaN(env[3])) {
				boundary = new Polygon();
				boundary.startPath(new Point(env[0], env[1]));
				boundary.lineTo(new Point(env[2], env[1]));
				boundary.lineTo(new Point(env[2], env[3]));
				boundary.lineTo(new Point(env[0], env[3]));
				boundary.closeAllPaths();
			}
		}
		return boundary;
	}

	/**
	 * The result is cached after the first success. s[0] is tried as a positive numeric id; a
	 * zero, negative or non-numeric id falls back to the text in s[1]. The result stays null until
	 * the map is ready, or if both attempts fail.
	 */
	public SpatialReference getSpatialReference() {
		if (this.spatialReference == null && mapHandle != 0 && isReady()) {
			final String[] s = nativeMapGetSpatialReference(mapHandle);
			if (s != null && s.length == 2) {
				if (s[0] != null) {
					try {
						final int wkid = Integer.parseInt(s[0]);
						if (wkid > 0) {
							spatialReference = SpatialReference.create(wkid);
							return spatialReference;
						}
					} catch (final NumberFormatException e) {
						// not a numeric id, fall back to the text
					}
				}
				if (s[1] != null && s[1].length() > 0) {
					spatialReference = SpatialReference.create(s[1]);
				}
			}
		}
		return spatialReference;
	}

	/**
	 * Each layer with a native handle is removed at an index that counts down from size − 1 as the
	 * iteration goes on. The Java list is then cleared, including layers without a handle.
	 */
	void removeAllLayers() {
		if (mapHandle != 0) {
			if (isReady()) {
				synchronized (layers) {
					int count = layers.size();
					Layer layer;
					final Iterator<Layer> iter = layers.iterator();
					while (iter.hasNext()) {
						layer = iter.next();
						if (layer.nativeHandle != 0) {
							nativeMapRemoveLayerAtIndex(mapHandle, layer.nativeHandle, --count);
						}
					}
					layers.clear();
				}
			}
		}
	}

	/**
	 * Returns a snapshot array, so callers can iterate it without the list lock.
	 */
	Layer[] getLayers() {
		return layers.toArray(new Layer[layers.size()]);
	}

	/**
	 * Returns 0 rather than NaN before the map is ready.
	 */
	double getOrientation() {
		if (mapHandle != 0) {
			if (isReady()) {
				return nativeMapGetOrientation(mapHandle);
			}
		}
		return 0;
	}

	double getMinResolution() {
		if (mapHandle != 0) {
			return nativeGetMinResolution(mapHandle);
		}
		return Double.NaN;
	}

	double getMaxResolution() {
		if (mapHandle != 0) {
			return nativeGetMaxResolution(mapHandle);
		}
		return Double.NaN;
	}

	/**
	 * Runs on the GL thread. Normal frames render under the native lock, and a pending capture
	 * renders into the request's bitmap instead.
	 */
	@Override
	public void onDrawFrame(final GL10 gl) {
		if (mapHandle != 0) {
			switch (renderRequest.mode) {
			case -1:
			case 1: {
				long handle = lock();
				try {
					nativeMapRender(handle, deviceHandle);
				} finally {
					unlock(handle);
				}
				break;
			}
			case 0: {
				// render into the requested bitmap
				if (renderRequest.width <= 0 || renderRequest.height <= 0) {
					// Returning here skips the latch count-down, so a capture with a non-positive
					// size is released only by its 30-second timeout.
					return;
				}
				synchronized (renderRequest) {
					long handle = lock();
					try {
						// The previous bitmap is reused when its size matches; otherwise a new one
						// is rendered and the old one is recycled and replaced. For example, two
						// 300 by 200 captures share one bitmap, and a following 400 by 200 capture
						// allocates a new one. A bitmap returned earlier can therefore be
						// overwritten or recycled by a later capture.
						if (renderRequest.bitmap != null && renderRequest.width == renderRequest.bitmap.getWidth() && renderRequest.height == renderRequest.bitmap.getHeight()) {
							nativeMapRenderToFile(mapHandle, renderRequest.centerX, renderRequest.centerY, renderRequest.bitmap, deviceHandle);
						} else {
							Bitmap newBitmap = Bitmap.createBitmap(renderRequest.width, renderRequest.height, Bitmap.Config.ARGB_8888);
							nativeMapRenderToFile(mapHandle, renderRequest.centerX, renderRequest.centerY, newBitmap, deviceHandle);
							try {
								if (renderRequest.bitmap != null && !renderRequest.bitmap.isRecycled()) {
									renderRequest.bitmap.recycle();
								}
							} catch (Exception ignored) {
							} finally {
								renderRequest.bitmap = null;
							}
							renderRequest.bitmap = newBitmap;
						}
					} finally {
						unlock(handle);
					}
				}
				// Opens the latch after the bitmap is in place and outside the synchronized block.
				renderRequest.done.countDown();
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Gives the native map its real viewport size, replacing the provisional 100 by 100, and then
	 * notifies the listener.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, final int width, final int height) {
		if (mapHandle != 0) {
			nativeMapSetup(mapHandle, width, height);
			if (sizeChangedListener != null) {
				sizeChangedListener.onMapSurfaceSizeChanged();
			}
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	float getDpi() {
		return dpi;
	}

	long getGpsLayer() {
		if (mapHandle != 0) {
			return nativeGetGPSLayer(mapHandle);
		}
		return 0;
	}

	/**
	 * Synchronized on this, like resume and pauseNative. Returns 0 when there is no map.
	 */
	protected synchronized long lock() {
		if (mapHandle != 0) {
			return nativeLock(mapHandle);
		}
		return 0;
	}

	/**
	 * A false flag is returned without asking the native map; when the flag is true, the native
	 * map decides.
	 */
	public boolean isWrapAroundEnabled() {
		if (wrapAround && mapHandle != 0) {
			return nativeIsWrapAroundEnabled(mapHandle);
		}
		return wrapAround;
	}

	/**
	 * Values of pauseState; pauseNative describes the transitions between them.
	 */
	private static final int OFF = 0;
	private static final int ON = 1;
	private static final int PAUSED = -1;

	/**
	 * Returns 0 rather than NaN when there is no map.
	 */
	public double getMaxScale() {
		if (mapHandle != 0) {
			return nativeGetMaxScale(mapHandle);
		}
		return 0;
	}

	public double getMinScale() {
		if (mapHandle != 0) {
			return nativeGetMinScale(mapHandle);
		}
		return 0;
	}

	interface SizeChangedListener {

		void onMapSurfaceSizeChanged();
	}
}

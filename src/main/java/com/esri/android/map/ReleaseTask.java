/*
 * Tears down a MapSurface's native map. It marks the map not ready, cancels a pending load, stops
 * the task pools and pauses the map for good. It then recycles and drops every layer and finally
 * frees the native handle. The releasing flag lets only the first run for a surface do this work.
 */
package com.esri.android.map;

import android.util.Log;

import java.util.Iterator;

class ReleaseTask implements Runnable {
	final MapSurface surface;

	ReleaseTask(MapSurface mapSurface) {
			this.surface = mapSurface;
		}

		@Override
		public void run() {
			// Cleared before the releasing check, so isReady turns false even on a repeated run.
			surface.initState.set(0);
			if (surface.releasing.compareAndSet(false, true)) {
				synchronized (this) {
					// The handle is copied and the field zeroed first, so the mapHandle guards in
					// MapSurface stop native calls while teardown works on the copy.
					long handle = surface.mapHandle;
					surface.mapHandle = 0;
					if (surface.loadTask != null) {
						try {
							final WebMapLoadTask2 task = (WebMapLoadTask2) surface.loadTask.get();
							if (task != null) {
								task.cancel(true);
							}
							surface.loadTask = null;
						} catch (NullPointerException ignored) {
							// ignored
						}
					}
					surface.taskRunner.shutdownPools();
					try {
						surface.pauseNative(true, handle);
					} catch (final Exception e) {
						Log.w("ArcGIS", "Can not release the context.", e);
					}
					synchronized (surface.layers) {
						try {
							final Iterator<Layer> iter = surface.layers.iterator();
							while (iter.hasNext()) {
								Layer next = iter.next();
								next.recycle();
							}
						} catch (Exception e) {
							Log.w("ArcGIS", "Can not release layers.", e);
						} finally {
							surface.layers.clear();
						}
					}
					// Freed last, after the layers that were added to it have been recycled.
					if (handle != 0) {
						surface.nativeMapRelease(handle);
					}
				}
			}
		}

	}

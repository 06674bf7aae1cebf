// Stand-in for the map engine's native library (runtimecore_java): the GL thread the map renders
// on. Under Robolectric there is no EGL, so setRenderer starts no GL thread; the renderer's callbacks
// are driven here instead, on the calling thread: onSurfaceCreated and onSurfaceChanged (with the
// view's real size) when the view is laid out, and onDrawFrame for each render request once the
// surface has a size. Nothing is drawn.
package com.pellelio.britainroadatlas.host.engine;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowEngineGLSurfaceView extends ShadowGLSurfaceView {
	@RealObject
	private GLSurfaceView view;
	private GLSurfaceView.Renderer renderer;
	private boolean surfaceCreated = false;
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		if (this.renderer != null) {
			throw new IllegalStateException("setRenderer has already been called for this instance.");
		}
		this.renderer = renderer;
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				surfaceSize(right - left, bottom - top);
			}
		});
	}

	/** There is no GL thread to tell: frames are drawn on request only. */
	@Implementation
	protected void setRenderMode(int renderMode) {
	}

	@Implementation
	protected void requestRender() {
		drawFrame();
	}

	@Implementation
	protected void surfaceCreated(SurfaceHolder holder) {
	}

	@Implementation
	protected void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceSize(width, height);
	}

	@Implementation
	protected void surfaceDestroyed(SurfaceHolder holder) {
		surfaceCreated = false;
		surfaceWidth = 0;
		surfaceHeight = 0;
	}

	@Implementation
	protected void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
		drawFrame();
		finishDrawing.run();
	}

	/** What the GL thread does when the surface gets a size: created once, changed on each new size. */
	private void surfaceSize(int width, int height) {
		if (renderer == null || width <= 0 || height <= 0) {
			return;
		}
		if (!surfaceCreated) {
			surfaceCreated = true;
			renderer.onSurfaceCreated(null, null);
		}
		if (width != surfaceWidth || height != surfaceHeight) {
			surfaceWidth = width;
			surfaceHeight = height;
			renderer.onSurfaceChanged(null, width, height);
			drawFrame();
		}
	}

	private void drawFrame() {
		if (renderer != null && surfaceCreated && surfaceWidth > 0 && surfaceHeight > 0) {
			renderer.onDrawFrame(null);
		}
	}

	@Resetter
	public static void resetRenderThreads() {
		ShadowGLSurfaceView.reset();
	}
}

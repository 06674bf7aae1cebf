/*
 * Creates and destroys the EGL context for a MapSurface and ties the native map's life to that
 * context. Creation asks for an OpenGL ES 2 context and then resumes the surface. Destruction
 * starts the surface's release task on a new thread and then destroys the context.
 */
package com.esri.android.map;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

class ContextFactory implements GLSurfaceView.EGLContextFactory {
		final MapSurface surface;

		ContextFactory(final MapSurface surface) {
			super();
			this.surface = surface;
		}

		@Override
		public EGLContext createContext(final EGL10 egl, final EGLDisplay display, final EGLConfig config) {
			MapSurface.checkEglError("Before eglCreateContext", egl);
			// 0x3098 is EGL_CONTEXT_CLIENT_VERSION, requesting an OpenGL ES 2 context
			int attrib_list[] = { 0x3098, 2, EGL10.EGL_NONE };
			final EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
			MapSurface.checkEglError("After eglCreateContext", egl);
			// resume recreates the native map if an earlier release zeroed its handle, and then
			// unpauses it.
			surface.resume();
			return context;
		}

		@Override
		public void destroyContext(final EGL10 egl, final EGLDisplay display, final EGLContext context) {
			// The release runs on its own thread, so it can overlap eglDestroyContext.
			new Thread(surface.releaseTask).start();
			egl.eglDestroyContext(display, context);
		}
	}

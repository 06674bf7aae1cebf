/*
 * Picks the EGL configuration for the map's GL surface in two passes. chooseConfig asks EGL for
 * every configuration renderable with OpenGL ES 2 that has at least 4 bits for each of red, green
 * and blue. findMatchingConfig then keeps the first one whose color and alpha sizes equal the
 * constructor's values exactly and whose depth and stencil sizes reach the given minimums. Every
 * attribute read goes through one shared one-element buffer, so an instance should not be used
 * from two threads at once.
 */
package com.esri.android.map;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

	/**
	 * 4 is the EGL renderable-type bit for OpenGL ES 2; it limits CONFIG_SPEC to configurations
	 * that can hold an ES 2 context.
	 */
	private static int GL_ES2_BIT = 4;
	private static int[] CONFIG_SPEC;
	static {
		CONFIG_SPEC = new int[] { EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE, GL_ES2_BIT, EGL10.EGL_NONE };
	}

	public ConfigChooser(final int red, final int green, final int blue, final int alpha, final int depth, final int stencil) {
		redSize = red;
		this.greenSize = green;
		this.blueSize = blue;
		this.alphaSize = alpha;
		this.minDepth = depth;
		this.minStencil = stencil;
	}

	@Override
	public EGLConfig chooseConfig(final EGL10 egl, final EGLDisplay display) {
		final int[] num_config = new int[1];
		// This first call passes a null array only to learn how many configurations match, so that
		// the array for the next call can be sized.
		egl.eglChooseConfig(display, CONFIG_SPEC, null, 0, num_config);

		final int numConfigs = num_config[0];

		if (numConfigs <= 0) {
			throw new IllegalArgumentException("No configs match configSpec");
		}

		final EGLConfig[] configs = new EGLConfig[numConfigs];
		egl.eglChooseConfig(display, CONFIG_SPEC, configs, numConfigs, num_config);
		final EGLConfig config = findMatchingConfig(egl, display, configs);
		if (config == null) {
			throw new IllegalArgumentException("No config matches the requested sizes");
		}
		return config;
	}

	/**
	 * Depth and stencil are minimums, while color and alpha must match exactly. With (5, 6, 5, 0,
	 * 0, 0), an RGB565 configuration with 16 depth bits matches and an RGBA8888 one does not.
	 * Returns null when no configuration fits.
	 */
	public EGLConfig findMatchingConfig(final EGL10 egl, final EGLDisplay display, final EGLConfig[] configs) {
		for (final EGLConfig config : configs) {
			final int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
			final int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
			if (d >= minDepth && s >= minStencil) {
				final int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
				final int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
				final int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
				final int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
				if (r == redSize && g == greenSize && b == blueSize && a == alphaSize) {
					return config;
				}
			}
		}
		return null;
	}

	/**
	 * Reads one attribute into attribValue and returns it, or returns defaultValue when EGL
	 * reports failure. findMatchingConfig passes 0, so a size that can't be read counts as zero
	 * bits.
	 */
	private int getConfigAttrib(final EGL10 egl, final EGLDisplay display, final EGLConfig config, final int attribute, final int defaultValue) {
		if (egl.eglGetConfigAttrib(display, config, attribute, attribValue)) {
			return attribValue[0];
		}
		return defaultValue;
	}
	int redSize;
	int greenSize;
	int blueSize;
	int alphaSize;
	int minDepth;
	int minStencil;
	private int[] attribValue = new int[1];

}

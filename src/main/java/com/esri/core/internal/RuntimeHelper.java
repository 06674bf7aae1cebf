/*
 * Does one-time process setup for the runtime and works out a cache directory. Only the first call
 * to initialize loads the native library, registers SymbolHelper as the symbol factory and sets
 * the HTTP user agent, which is built from a client prefix, the OS release and the device name.
 * getCacheDirectory does not depend on that setup.
 */
package com.esri.core.internal;

import android.content.Context;
import android.os.Build;

import com.esri.core.internal.io.handler.HttpServiceUtils;
import com.esri.core.internal.util.ClientDefaults;
import com.esri.core.internal.util.SymbolFactoryHolder;
import com.esri.core.symbol.SymbolHelper;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Contains android-specific utilities.
 */
public class RuntimeHelper {

	private static final AtomicBoolean initialized = new AtomicBoolean(false);
	private static final String LIBRARY_NAME = "runtimecore_java";

	/**
	 * Returns cache directory.
	 * 
	 * @param context
	 *            Context
	 * @return File cache directory.
	 */
	public static final File getCacheDirectory(Context context) {
		// external cache dir added in API version 8
		if (Build.VERSION.SDK_INT < 8) {
			// On SDK levels below 8 there is no cache directory, so callers must handle null.
			return null;
		}

		File applicationCacheDir = context.getExternalCacheDir();
		if (applicationCacheDir == null) {
			// getExternalCacheDir returns null when external storage is not available, so the
			// internal cache directory is used instead.
			applicationCacheDir = context.getCacheDir();
		} else if (!applicationCacheDir.exists()) {
			// The result of mkdirs is ignored, so the returned directory may still not exist.
			applicationCacheDir.mkdirs();
		}

		return applicationCacheDir;
	}

	private static final void loadNativeLibrary() {
		System.loadLibrary(LIBRARY_NAME);
	}

	private static void registerSymbols() {
		SymbolFactoryHolder.setSymbolFactory(new SymbolHelper());
	}

	private static void setUserAgent() {
		// Spaces in the device name become hyphens, so a device name of "ABC X1" gives
		// prefix/release/ABC-X1.
		String userAgent = new StringBuffer().append(ClientDefaults.USER_AGENT_PREFIX).append("/")
				.append(Build.VERSION.RELEASE).append("/")
				.append(getDeviceName().replace(' ', '-')).toString();
		HttpServiceUtils.setUserAgent(userAgent);
	}

	private static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// This avoids repeating the maker's name: manufacturer "abc" with model "abc 10" gives
		// "ABC 10", while manufacturer "abc" with model "z5" gives "ABC-Z5".
		if (model != null && model.startsWith(manufacturer)) {
			return model.toUpperCase(Locale.US);
		} else {
			return (manufacturer + "-" + model).toUpperCase(Locale.US);
		}
	}

	public static final void initialize() {
		// compareAndSet lets exactly one caller run the three steps. The flag is set before the
		// steps run, so a later call never repeats them, even if one of them threw. A concurrent
		// caller may return before the steps have finished.
		if (initialized.compareAndSet(false, true)) {
			loadNativeLibrary();
			registerSymbols();
			setUserAgent();
		}
	}

}

package com.esri.core.internal.util;

import com.esri.core.internal.ArcGISConstants;
import com.esri.core.internal.RuntimeHelper;

/**
 * Client-wide defaults: the user agent sent with every request, and the loader of the native
 * library.
 */
public final class ClientDefaults implements NativeLoader {

	/** First element of the user agent. */
	public static final String USER_AGENT_PREFIX = ArcGISConstants.APP_NAME;

	/**
	 * The user agent until {@link RuntimeHelper} sets the device's: prefix/os version/os name.
	 */
	public static final String USER_AGENT = USER_AGENT_PREFIX + "/"
			+ System.getProperty("os.version") + "/"
			+ String.valueOf(System.getProperty("os.name")).replace(' ', '-');

	private static final ClientDefaults instance = new ClientDefaults();

	private ClientDefaults() {
	}

	public static ClientDefaults getInstance() {
		return instance;
	}

	/**
	 * Loads the native library (once per process) and sets up the client.
	 */
	@Override
	public void initialize() {
		RuntimeHelper.initialize();
	}

	/**
	 * True on an Android VM.
	 */
	@Override
	public boolean isAndroid() {
		String vm = System.getProperty("java.vm.name");
		return vm != null && vm.toLowerCase().contains("dalvik");
	}
}

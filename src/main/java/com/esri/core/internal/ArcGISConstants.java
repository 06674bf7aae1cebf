package com.esri.core.internal;

/**
 * Constants used in ArcGIS runtime for Android.
 */
public class ArcGISConstants {

	/** Application name. */
	public static final String APP_NAME = "ArcGIS";
	public static final String LIFECYCLE_TAG = "ArcGIS.LifeCycle";
	/** Log cat tag for ThreadPool Related log. */
	public static final String THREAD_POOL_TAG = "ArcGIS.ThreadPool";

	/**
	 * This is a compile-time constant, so code guarded by it is left out when false.
	 */
	public static final boolean DEBUG = false;

}

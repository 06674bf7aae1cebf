/*
 * Holds process-wide static executors: two fixed pools and a single-thread executor created when
 * the class loads, plus a fixed pool created on first request.
 */
package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SharedExecutors implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Read when the class initializes; a later change affects only the lazy pool, and only if it
	 * has not been created yet.
	 */
	static short POOL_SIZE = 5;

	public static ExecutorService fixedPool = Executors.newFixedThreadPool(POOL_SIZE);

	public static ExecutorService boundedPool = Executors.newFixedThreadPool(POOL_SIZE);
	public static ExecutorService singlePool = Executors.newSingleThreadExecutor();
	private static ExecutorService lazyPool;
	/**
	 * Synchronized so concurrent first calls create a single pool.
	 */
	public static synchronized ExecutorService getLazyPool() {

		if (lazyPool == null) {
			lazyPool = Executors.newFixedThreadPool(POOL_SIZE);
		}
		return lazyPool;
	}

}

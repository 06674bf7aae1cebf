/*
 * Gives each instance its own pair of fixed-size thread pools and a method that stops both.
 */
package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class TaskExecutors implements Serializable {
	private static final long serialVersionUID = 1L;
	static short POOL_SIZE = 5;

	public final ThreadPoolExecutor primaryPool;
	public final ThreadPoolExecutor secondaryPool;

	public TaskExecutors() {
		// The cast holds because newFixedThreadPool returns a ThreadPoolExecutor.
		this.primaryPool = ((ThreadPoolExecutor) Executors
				.newFixedThreadPool(POOL_SIZE));

		this.secondaryPool = ((ThreadPoolExecutor) Executors
				.newFixedThreadPool(POOL_SIZE));
	}

	synchronized public void shutdownPools(){
		try{
			// With DiscardPolicy set first, tasks submitted after shutdown are dropped quietly
			// instead of raising RejectedExecutionException.
			primaryPool.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
			primaryPool.shutdownNow();
		} finally{
			// In finally so the secondary pool is shut down even if shutting down the primary
			// throws.
			secondaryPool.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
			secondaryPool.shutdownNow();
		}
	}
}

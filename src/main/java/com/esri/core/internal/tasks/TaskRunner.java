package com.esri.core.internal.tasks;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * The task pools of one map: {@link #poolExecutor} (the primary pool) fetches tiles, images and
 * resources, {@link #serviceExecutor} (the secondary pool) runs service requests.
 */
public class TaskRunner extends TaskExecutors {
	private static final long serialVersionUID = 1L;

	public final ThreadPoolExecutor poolExecutor;
	public final ThreadPoolExecutor serviceExecutor;

	public TaskRunner() {
		this.poolExecutor = primaryPool;
		this.serviceExecutor = secondaryPool;
	}
}

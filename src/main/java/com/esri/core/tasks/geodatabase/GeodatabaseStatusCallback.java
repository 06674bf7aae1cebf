package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.PollingHelper;

/**
 * Allows an application to keep track of generate or synchronize operation
 * progress.
 * 
 */
public interface GeodatabaseStatusCallback extends PollingHelper.PollingStatusCallback
{
	/**
	 * Receives the latest status of a generate or synchronize operation while it is being tracked.
	 */
	public void statusUpdated(GeodatabaseStatusInfo status);
}

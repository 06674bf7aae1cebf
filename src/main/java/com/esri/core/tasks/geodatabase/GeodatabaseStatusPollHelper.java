/*
 * Adapts GeodatabaseStatusInfo to the polling helper's StatusCallback: it fetches a status object
 * from a status URL, reads its Status, and decides whether polling should stop. The Object
 * overloads required by the interface cast and delegate to the typed ones, so passing any other
 * type fails with ClassCastException.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.PollingHelper.StatusCallback;
import com.esri.core.internal.tasks.geodatabase.GeodatabaseStatusRequest;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GeodatabaseStatusInfo.Status;

final class GeodatabaseStatusPollHelper implements StatusCallback {

	@Override
	public final GeodatabaseStatusInfo determineFailedStatus(Exception e) {
		
		return new GeodatabaseStatusInfo(e);
	}

	public final Status getStatus(GeodatabaseStatusInfo info) {
		return info.getStatus();
	}
	
	@Override
	public final Object getStatus(Object gsi){
		return getStatus((GeodatabaseStatusInfo) gsi);
	}

	@Override
	public final GeodatabaseStatusInfo getStatusObject(String sUrl, UserCredentials userCredentials) {
		
		if (sUrl != null) {
			GeodatabaseStatusRequest gsiHelper = new GeodatabaseStatusRequest(sUrl, userCredentials);
			
			
			// The status request fetches and parses the current job status.
			return gsiHelper.execute();
		} else { 
			// no status url: the status info reports the failure itself
			return new GeodatabaseStatusInfo(sUrl);
		}			
	}

	/**
	 * These four states are terminal. Intermediate states and a null status keep polling going.
	 */
	public final boolean isComplete(Status status) {
		
		return 
		(
			Status.COMPLETED.equals(status) ||
			Status.COMPLETED_WITH_ERRORS.equals(status) ||
			Status.FAILED.equals(status) ||
			Status.EXCEPTION.equals(status)
		);
		
	}
	
	@Override
	public final boolean isComplete(Object status){
		return isComplete((Status) status);
	}
}

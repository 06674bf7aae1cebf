/*
 * Runs a ServiceTask as a Callable and wraps its output, together with the credentials it used, in
 * a LoadResult. When loading fails and no listener is set, the MapView is told only if no web map
 * is given. Otherwise the listener decides whether to skip the layer, retry with new credentials,
 * or cancel.
 */
package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.event.MapLoadAction;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

import java.io.InterruptedIOException;
import java.util.concurrent.Callable;

class WebMapLoadTask implements Callable {
	final ServiceTask serviceTask;
	final OnWebMapLoadListener loadListener;
	final WebMap webMap;
	final MapView mapView;
	final WebMapLayer webMapLayer;

	public WebMapLoadTask(ServiceTask serviceTask, WebMap webMap, MapView mapView,
			WebMapLayer webMapLayer, OnWebMapLoadListener loadListener) {
		this.serviceTask = serviceTask;
		this.loadListener = loadListener;
		this.webMap = webMap;
		this.mapView = mapView;
		this.webMapLayer = webMapLayer;
	}

	public LoadResult executeLoad() {
		try {
			return new LoadResult(serviceTask.execute(), serviceTask.getCredentials());
		} catch (InterruptedIOException e) {
			// cancelled or interrupted loads yield no result
		} catch (Exception e) {
			// An exception raised once the thread is interrupted is dropped silently, just like an
			// InterruptedIOException.
			if (!Thread.currentThread().isInterrupted()) {
				if (loadListener == null) {
					if (webMap == null) {
						mapView.onWebMapError(e);
					}
				} else {
					return handleLoadError(e);
				}
			}
		}
		return null;
	}

	LoadResult handleLoadError(Exception e) {
		MapLoadAction action = loadListener.onWebMapLoadError(mapView, webMap,
				webMapLayer, null, e, serviceTask.getCredentials());
		if ((action != null) && (action.getAction() != null)) {
			switch (action.getAction()) {
			case CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER:
				Log.i("ArcGIS", "WebMap Action: CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER");
				return null;
			case CONTINUE_OPEN_WITH_THE_PARAMETER:
				Log.i("ArcGIS", "WebMap Action: CONTINUE_OPEN_WITH_THE_PARAMETER");
				UserCredentials userCredential = (UserCredentials) action.getParameter();
				// The retry runs executeLoad again with the new credentials. A listener that keeps
				// answering with this action keeps retrying.
				serviceTask.setCredentials(userCredential);
				return executeLoad();
			default:
				Log.i("ArcGIS", "WebMap Action: CANCEL_OPEN");
				break;
			}
		}
		// A cancel or a null action ends up here; the MapView error callback runs only when webMap
		// is null.
		if (webMap == null) {
			mapView.onWebMapError(e);
		}
		return null;
	}

	@Override
	public Object call() {
		return executeLoad();
	}
}

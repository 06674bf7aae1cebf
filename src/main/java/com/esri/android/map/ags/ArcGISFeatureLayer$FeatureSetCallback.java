package com.esri.android.map.ags;

import android.util.Log;

import com.esri.core.geometry.Envelope;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureSet;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Applies a returned feature set to the layer, then always notifies the optional caller callback.
 */
class ArcGISFeatureLayer$FeatureSetCallback implements CallbackListener {
	final ArcGISFeatureLayer featureLayer;
	final CallbackListener callback;
	final Envelope extent;
	final ArcGISFeatureLayer$SELECTION_METHOD selectionMethod;
	final AtomicBoolean completedFlag;
	boolean active;
	final boolean returnGraphics;
	final boolean replaceGraphics;
	final boolean skipApply;

	ArcGISFeatureLayer$FeatureSetCallback(ArcGISFeatureLayer layer,
			CallbackListener callback, Envelope extent,
			boolean returnGraphics, AtomicBoolean completedFlag,
			boolean replaceGraphics, boolean skipApply) {
		this.featureLayer = layer;
		this.active = true;
		this.callback = callback;
		this.extent = extent;
		this.selectionMethod = null;
		this.completedFlag = completedFlag;
		this.returnGraphics = returnGraphics;
		this.replaceGraphics = replaceGraphics;
		this.skipApply = skipApply;
	}

	/**
	 * Selection variant: results go to selectGraphics, and no extent or graphic return is kept.
	 */
	ArcGISFeatureLayer$FeatureSetCallback(ArcGISFeatureLayer layer,
			CallbackListener callback,
			ArcGISFeatureLayer$SELECTION_METHOD selectionMethod,
			AtomicBoolean completedFlag, boolean replaceGraphics,
			boolean skipApply) {
		this.featureLayer = layer;
		this.active = true;
		this.callback = callback;
		this.extent = null;
		this.selectionMethod = selectionMethod;
		this.completedFlag = completedFlag;
		this.returnGraphics = false;
		this.replaceGraphics = replaceGraphics;
		this.skipApply = skipApply;
	}

	public void handleFeatureSet(FeatureSet result) {
		// On an interrupted thread the results are not applied, but the callback below is still
		// notified.
		if (!Thread.currentThread().isInterrupted())
			try {
				// A null result throws here. It is reported through onError, and the callback then
				// still receives null.
				this.featureLayer.lastQueryExceededTransferLimit = result
						.isExceededTransferLimit();
				// Precedence: selection method first, then replacing existing graphics, then
				// adding new ones, otherwise a full sync.
				if (!this.skipApply)
					if (this.selectionMethod != null) {
						this.featureLayer.selectGraphics(result,
								this.selectionMethod);
					} else if (this.replaceGraphics) {
						this.featureLayer
								.updateExistingGraphics(result == null ? null
										: result.getGraphics());
					} else if (this.returnGraphics) {
						this.featureLayer.addNewGraphics(result == null ? null
								: result.getGraphics());
					} else {
						this.featureLayer.syncGraphics(result);
					}
				// Set only when applying succeeded, so a failure leaves the flag false.
				if (this.completedFlag != null) {
					this.completedFlag.getAndSet(true);
				}

			} catch (Exception e) {
				onError(e);
			}
		// This runs even after an error, so a callback can see onError followed by onCallback.
		if (this.callback != null)
			this.callback.onCallback(result);
	}

	@Override
	public void onCallback(Object result) {
		handleFeatureSet((FeatureSet)result);
	}
	
	/**
	 * With no callback, the error is only logged.
	 */
	public void onError(Throwable t) {
		Log.e("ArcGIS", "ArcGISFeatureLayer.FeatureSetCallback.onError", t);
		if (this.callback != null)
			this.callback.onError(t);
		else
			Log.e("ArcGIS", "FeatureSetCallback.onError", t);
	}
}

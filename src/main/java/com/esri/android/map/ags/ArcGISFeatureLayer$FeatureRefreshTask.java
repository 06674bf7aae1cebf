package com.esri.android.map.ags;

import com.esri.core.tasks.ags.query.Query;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base refresh strategy: one query for every feature ("1=1"), issued when needsRefresh is set.
 */
class ArcGISFeatureLayer$FeatureRefreshTask implements Serializable {
	private static final long serialVersionUID = 1L;
	final ArcGISFeatureLayer featureLayer;
	boolean needsRefresh;
	AtomicBoolean completed;

	ArcGISFeatureLayer$FeatureRefreshTask(ArcGISFeatureLayer layer) {
		this.featureLayer = layer;
		this.needsRefresh = true;
		// Feature collection layers never query, so they start completed.
		this.completed = new AtomicBoolean(
				this.featureLayer.featureCollection);
	}

	public void refresh(boolean isByPassCache) {
		if (this.featureLayer.featureCollection)
			return;
		// Cleared before querying. The FeatureSetCallback sets it true only after results are
		// applied.
		this.completed.getAndSet(false);
		if (this.featureLayer.isReady()) {
			this.featureLayer.cancelPendingTasks();

			// Cleared only once a query is sent. A layer that is not ready keeps it set, so a
			// later poll retries.
			this.needsRefresh = false;

			Query query = new Query();
			query.setWhere("1=1");

			this.featureLayer.queryFeaturesRemote(this.featureLayer
					.applyDefaultQuery(query), new ArcGISFeatureLayer$FeatureSetCallback(
					this.featureLayer, null, null, false, this.completed,
					false, false), true);
		}
	}

	public boolean poll() {
		if (this.needsRefresh)
			if (this.featureLayer.featureCollection)
				this.needsRefresh = false;
			else
				refresh(true);
		// This base task always returns false.
		return false;
	}
}

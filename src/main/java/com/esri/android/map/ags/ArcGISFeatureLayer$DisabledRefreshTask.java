package com.esri.android.map.ags;

/**
 * Refresh does nothing and poll always reports true, so no queries are ever issued.
 */
class ArcGISFeatureLayer$DisabledRefreshTask extends ArcGISFeatureLayer$FeatureRefreshTask {
	private static final long serialVersionUID = 1L;
	final ArcGISFeatureLayer featureLayer;

	public ArcGISFeatureLayer$DisabledRefreshTask(ArcGISFeatureLayer layer) {
		super(layer);
		this.featureLayer = layer;
		// Overrides the base default so poll never sees a pending refresh.
		this.needsRefresh = false;
	}

	@Override
	public void refresh(boolean isByPassCache) {
	}

	@Override
	public boolean poll() {
		return true;
	}
}

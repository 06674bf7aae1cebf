package com.esri.android.map.ags;

/**
 * Options.mode defaults to SNAPSHOT.
 */
public enum ArcGISFeatureLayer$MODE {
	SNAPSHOT, ONDEMAND, SELECTION;
}

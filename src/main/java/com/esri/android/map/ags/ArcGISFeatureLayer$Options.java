package com.esri.android.map.ags;

/**
 * Defaults: SNAPSHOT mode, zero maxAllowableOffset and null outFields.
 */
public class ArcGISFeatureLayer$Options {
	public ArcGISFeatureLayer$MODE mode = ArcGISFeatureLayer$MODE.SNAPSHOT;
	public double maxAllowableOffset = 0.0D;
	public String[] outFields = null;

}

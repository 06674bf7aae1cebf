package com.esri.android.map.ags;

/**
 * Passed to selectGraphics to combine a queried set with the selection.
 */
public enum ArcGISFeatureLayer$SELECTION_METHOD {
	ADD, NEW, SUBTRACT;
}

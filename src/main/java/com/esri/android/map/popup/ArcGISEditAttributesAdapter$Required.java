package com.esri.android.map.popup;

/*
* A view that can be flagged as requiring a value from the user.
*/
public interface ArcGISEditAttributesAdapter$Required {
	/**
	 * Implementations update the adapter's shared pending counter. The adapter calls this only
	 * when the state actually changes.
	 */
	void setRequiredState(boolean required);

	boolean getRequiredState();
}

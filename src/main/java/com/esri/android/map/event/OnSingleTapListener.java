package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Implement this interface to listen for a single tap pointer release event on
 * a map view.
 */
public interface OnSingleTapListener extends Serializable{

	/**
	 * Called when a single tap event has occurred.
	 * 
	 * @param x
	 *            the x coordinate of the user's single tapped point.
	 * @param y
	 *            the y coordinate of the user's single tapped point.
	 */
	public void onSingleTap(float x, float y);
}

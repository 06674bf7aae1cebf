package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Implement this interface to listen for a zoom event on a map view.
 */
public interface OnZoomListener extends Serializable{

	/**
	 * Called at an occurrence of zoom event.
	 * 
	 * @param x
	 *            the x coordinate of the zoom event.
	 * @param y
	 *            the y coordinate of the zoom event.
	 * @param factor
	 *            the zoom factor used to scale the map.
	 */
	public void preAction(float x, float y, double factor);


	/**
	 * Called at an occurrence of zoom event.
	 * 
	 * @param x
	 *            the x coordinate of the zoom event.
	 * @param y
	 *            the y coordinate of the zoom event.
	 * @param factor
	 *            the zoom factor used to scale the map.
	 */
	public void postAction(float x, float y, double factor);

}

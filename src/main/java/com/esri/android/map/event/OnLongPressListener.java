package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Implement this interface to listen for a long press event on a map view.
 */
public interface OnLongPressListener extends Serializable{

	/**
	 * Called when a long press occurs
	 * 
	 * @param x
	 *            the x coordinate of the user's long pressed point.
	 * @param y
	 *            the y coordinate of the user's long pressed point.
	 */
	public boolean onLongPress(float x, float y);
}

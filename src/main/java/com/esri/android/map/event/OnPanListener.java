package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Implement to listen for pan events which are triggered when a user uses one
 * pointer to drag the map.
 */
public interface OnPanListener extends Serializable{

	/**
	 * Called prior to the map view responding to a pointer move.
	 * 
	 * @param from1
	 *            x-coordinate of the first pointer (starting point)
	 * @param from2
	 *            y-coordinate of the first pointer (starting point)
	 * @param to1
	 *            x-coordinate of pointer in its new position (destination)
	 * @param to2
	 *            y-coordinate of pointer in its new position (destination)
	 */
	public void prePointerMove(float from1, float from2, float to1, float to2);

	/**
	 * Called after the map view response to a pointer move.
	 * 
	 * @param from1
	 *            x-coordinate of the first pointer (starting point)
	 * @param from2
	 *            y-coordinate of the first pointer (starting point)
	 * @param to1
	 *            x-coordinate of pointer in its new position (destination)
	 * @param to2
	 *            y-coordinate of pointer in its new position (destination)
	 */
	public void postPointerMove(float from1, float from2, float to1, float to2);

	/**
	 * Called prior to the map view responding to a pointer up (when a
	 * touch on the screen stops).
	 * 
	 * @param from1
	 *            x-coordinate of the first pointer (starting point)
	 * @param from2
	 *            y-coordinate of the first pointer (starting point)
	 * @param to1
	 *            x-coordinate of pointer in its new position (destination)
	 * @param to2
	 *            y-coordinate of pointer in its new position (destination)
	 */
	public void prePointerUp(float from1, float from2, float to1, float to2);

	/**
	 * Called after the map view responds to a pointer up. When a user
	 * stops a drag or flick, this event fires
	 * 
	 * @param from1
	 *            x-coordinate of the first pointer (starting point)
	 * @param from2
	 *            y-coordinate of the first pointer (starting point)
	 * @param to1
	 *            x-coordinate of pointer in its new position (destination)
	 * @param to2
	 *            y-coordinate of pointer in its new position (destination)
	 */
	public void postPointerUp(float from1, float from2, float to1, float to2);

}

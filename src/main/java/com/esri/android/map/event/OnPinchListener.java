package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Implement to listen for pinch events which are triggered when a user uses two
 * pointers on the MapView to zoom in or out.
 */
public interface OnPinchListener extends Serializable{

	/**
	 * Called prior to the map view responding to a pinch by first finger.
	 * 
	 * @param x1
	 *            x-coordinate of the first pointer (starting point)
	 * @param y1
	 *            y-coordinate of the first pointer (starting point)
	 * @param x2
	 *            x-coordinate of the second pointer (starting point)
	 * @param y2
	 *            y-coordinate of the second pointer (starting point)
	 * @param factor
	 *            - scale factor or multiplier to be applied to the map's scale
	 *            when triggered
	 */
	public void prePointersDown(float x1, float y1, float x2, float y2,
			double factor);

	/**
	 * Called after the map view response to a pinch. When a user stops the
	 * gesture, this event fires.
	 * 
	 * @param x1
	 *            x-coordinate of the first pointer (starting point)
	 * @param y1
	 *            y-coordinate of the first pointer (starting point)
	 * @param x2
	 *            x-coordinate of the second pointer (starting point)
	 * @param y2
	 *            y-coordinate of the second pointer (starting point)
	 * @param factor
	 *            - scale factor or multiplier to be applied to the map's scale
	 *            when triggered
	 */
	public void postPointersDown(float x1, float y1, float x2, float y2,
			double factor);

	/**
	 * Called prior to the map view responding to a pinch while the user moves
	 * one finger or pointer on the map.
	 * 
	 * @param x1
	 *            x-coordinate of the first pointer (starting point)
	 * @param y1
	 *            y-coordinate of the first pointer (starting point)
	 * @param x2
	 *            x-coordinate of the second pointer (starting point)
	 * @param y2
	 *            y-coordinate of the second pointer (starting point)
	 * @param factor
	 *            - scale factor or multiplier to be applied to the map's scale
	 *            when triggered
	 */
	public void prePointersMove(float x1, float y1, float x2, float y2,
			double factor);

	/**
	 * Called after the map view responds to a pinch while the user moves one
	 * finger or pointer on the map.
	 * 
	 * @param x1
	 *            x-coordinate of the first pointer (starting point)
	 * @param y1
	 *            y-coordinate of the first pointer (starting point)
	 * @param x2
	 *            x-coordinate of the second pointer (starting point)
	 * @param y2
	 *            y-coordinate of the second pointer (starting point)
	 * @param factor
	 *            - scale factor or multiplier to be applied to the map's scale
	 *            when triggered
	 */
	public void postPointersMove(float x1, float y1, float x2, float y2,
			double factor);

	/**
	 * Called prior to the map view responds to a pinch when the first pointer
	 * is released.
	 * 
	 * @param x1
	 *            x-coordinate of the first pointer (starting point)
	 * @param y1
	 *            y-coordinate of the first pointer (starting point)
	 * @param x2
	 *            x-coordinate of the second pointer (starting point)
	 * @param y2
	 *            y-coordinate of the second pointer (starting point)
	 * @param factor
	 *            - scale factor or multiplier to be applied to the map's scale
	 *            when triggered
	 */
	public void prePointersUp(float x1, float y1, float x2, float y2,
			double factor);

	/**
	 * Called after the map view responds to a pinch when the first pointer is
	 * released.
	 * 
	 * @param x1
	 *            x-coordinate of the first pointer (starting point)
	 * @param y1
	 *            y-coordinate of the first pointer (starting point)
	 * @param x2
	 *            x-coordinate of the second pointer (starting point)
	 * @param y2
	 *            y-coordinate of the second pointer (starting point)
	 * @param factor
	 *            - scale factor or multiplier to be applied to the map's scale
	 *            when triggered
	 */
	public void postPointersUp(float x1, float y1, float x2, float y2,
			double factor);

}

package com.esri.android.map;

/**
 * Callbacks that report when a map animation starts, stops or finishes.
 */
interface MapAnimationListener {

  /**
   * Called when an animation finishes.
   */
  public void onAnimationFinished();

  /**
   * Reports whether an animation is running.
   * 
   * @param enabled
   *          true if an animation is running, false otherwise
   */
  public void onAnimating(final boolean enabled);

}

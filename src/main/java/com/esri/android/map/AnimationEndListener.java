/*
 * Hides the owning callout view when an animation ends, finishing an animated hide; start and
 * repeat events are ignored.
 */
package com.esri.android.map;

import android.view.animation.Animation;

class AnimationEndListener implements Animation.AnimationListener {
  final CalloutView owner;

  AnimationEndListener(CalloutView owner) {
    this.owner = owner;
  }

  @Override
  public void onAnimationStart(Animation animation) {

  }

  @Override
  public void onAnimationEnd(Animation animation) {
    owner.hide();
  }

  @Override
  public void onAnimationRepeat(Animation animation) {

  }
}

/*
 * A ViewAnimator that turns horizontal swipes and flings into switches to the next or previous
 * child with a 250 ms slide, and hands taps, double taps, long presses and show-presses to
 * optional listeners. onTouchEvent passes every event to a GestureDetector whose anonymous
 * listener reads the gallery's listener fields. switchView chooses the slide pair by the sign of
 * the horizontal movement and calls showNext or showPrevious. Both are overridden to notify the
 * view-change listener after the switch. A new switch starts only when no in/out animation is set
 * or both have ended, so scroll events arriving mid-slide are dropped.
 */
package com.esri.core.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

public class ViewGallery extends ViewAnimator {

	/**
	 * Duration in milliseconds shared by all four slide animations.
	 */
	private final static long animationDuration = 250;
	OnEventListener doubleTapListener;
	OnEventListener longPressListener;
	OnEventListener showPressListener;
	OnEventListener singleTapListener;
	private OnViewChangeListener viewChangeListener;

	public ViewGallery(Context context) {
		super(context);
	}

	public ViewGallery(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * Built once per gallery during field initialization; the anonymous listener captures this
	 * gallery as `gallery` and reads its listener fields at event time, so setting a listener
	 * later still takes effect.
	 */
	protected GestureDetector gestureDetector = new GestureDetector(
			new GestureDetector.SimpleOnGestureListener() {
				final ViewGallery gallery = ViewGallery.this;

				// Switches the view only when no switch animation is running.
				private boolean switchView(float value) {
					if (gallery.getInAnimation() == null
							|| gallery.getOutAnimation() == null
							|| (gallery.getInAnimation().hasEnded() && gallery
									.getOutAnimation().hasEnded())) {
						// A positive value means the finger moved left: a fling from x=300 to
						// x=100 gives 300-100=200, so the next child slides in from the right
						// while the current one leaves to the left.
						if (value > 0) {
							gallery.setInAnimation(gallery.slideInFromRight());
							gallery.setOutAnimation(gallery.slideOutToLeft());
							gallery.showNext();
						} else {
							gallery.setInAnimation(gallery.slideInFromLeft());
							gallery.setOutAnimation(gallery.slideOutToRight());
							gallery.showPrevious();
						}
					}
					// Reports the gesture as consumed even when a running animation caused it to
					// be dropped.
					return true;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					return gallery.doubleTapListener != null ? gallery.doubleTapListener
							.execute(e) : false;
				}

				@Override
				public boolean onDown(MotionEvent e) {
					// Returning true for the down event is what keeps later move and up events of
					// the gesture coming to onTouchEvent, so scroll and fling callbacks can fire.
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					// With fewer than two children there is nothing to switch to, so the fling is
					// left unconsumed.
					if (gallery.getChildCount() < 2)
						return false;

					return switchView(e1.getX() - e2.getX());
				}

				@Override
				public void onLongPress(MotionEvent e) {
					if (gallery.longPressListener != null)
						gallery.longPressListener.execute(e);
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {
					if (gallery.getChildCount() < 2)
						return false;
					// distanceX is the movement since the previous scroll callback, not since the
					// touch began; a step of 12 px switches to the next child, a step of 5 px is
					// ignored but still consumed.
					if (distanceX > 10 || distanceX < -10)
						switchView(distanceX);
					return true;
				}

				@Override
				public void onShowPress(MotionEvent e) {
					if (gallery.showPressListener != null)
						gallery.showPressListener.execute(e);
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					return gallery.singleTapListener != null ? gallery.singleTapListener
							.execute(e) : false;
				}
			});

	Animation slideInFromRight() {
		// Starts one full parent width to the right (1.0) and ends at its resting place (0.0),
		// with no vertical movement.
		Animation slideInFromRight = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		slideInFromRight.setDuration(animationDuration);
		slideInFromRight.setInterpolator(new AccelerateInterpolator());
		return slideInFromRight;
	}

	Animation slideOutToLeft() {
		Animation slideOutToLeft = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		slideOutToLeft.setDuration(animationDuration);
		slideOutToLeft.setInterpolator(new AccelerateInterpolator());
		return slideOutToLeft;
	}

	Animation slideInFromLeft() {
		Animation slideInFromLeft = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		slideInFromLeft.setDuration(animationDuration);
		slideInFromLeft.setInterpolator(new AccelerateInterpolator());
		return slideInFromLeft;
	}

	Animation slideOutToRight() {
		Animation popUpAndOutToRight = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		popUpAndOutToRight.setDuration(animationDuration);
		popUpAndOutToRight.setInterpolator(new AccelerateInterpolator());
		return popUpAndOutToRight;
	}

	/**
	 * Fires the view-change listener without switching children.
	 */
	public void notifyViewChange() {
		if (viewChangeListener != null)
			viewChangeListener.execute();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void setOnDoubleTapListener(OnEventListener listener) {
		doubleTapListener = listener;
	}

	public void setOnLongPressListener(OnEventListener listener) {
		longPressListener = listener;
	}

	public void setOnShowPressListener(OnEventListener listener) {
		showPressListener = listener;
	}

	public void setOnSingleTapListener(OnEventListener listener) {
		singleTapListener = listener;
	}

	public void setOnViewChangeListener(OnViewChangeListener listener) {
		this.viewChangeListener = listener;
	}

	/**
	 * The listener runs after super.showNext, so it sees the newly displayed child; its boolean
	 * result is ignored.
	 */
	@Override
	public void showNext() {
		super.showNext();
		if (viewChangeListener != null)
			viewChangeListener.execute();
	}

	@Override
	public void showPrevious() {
		super.showPrevious();
		if (viewChangeListener != null)
			viewChangeListener.execute();
	}

	/**
	 * The returned boolean becomes the detector's result for double tap and confirmed single tap;
	 * it is ignored for long press and show-press.
	 */
	public interface OnEventListener {
		boolean execute(MotionEvent e);
	}

	public interface OnViewChangeListener {
		boolean execute();
	}

}

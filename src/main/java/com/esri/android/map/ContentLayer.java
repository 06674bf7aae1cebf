package com.esri.android.map;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Container class to restrict the area inside the popup bubble of
 * a Callout. MotionEvents are consumed unless they are passed to the MapView.
 */
class ContentLayer extends FrameLayout {
  /**
   * Through owner.owner, the touch handler reads the pass-through flag of the Callout.
   */
  final CalloutView owner;
  private FrameLayout inner;
  /**
   * The insets are subtracted from the right and bottom of the inner layout. Together with the
   * inner translation, they keep the content off the arrow side.
   */
  private int insetRight = 0;
  private int insetBottom = 0;

  /**
   * Construct a new ContentLayer.
   *
   * @param owner   The CalloutView owning this.
   * @param context The activity context.
   */
  public ContentLayer(CalloutView owner, Context context) {
    super(context);
    this.owner = owner;
    inner = new FrameLayout(context);
    addView(inner);
  }

  /**
   * Sets the inner padding of the container.
   *
   * @param padding The padding in pixels.
   */
  public void setInnerPadding(int padding) {
    inner.setPadding(padding, padding, padding, padding);
  }

  /**
   * Sets the translation of the inner container.
   *
   * @param dx pixels to offset along X.
   * @param dy pixels to offset along Y.
   */
  public void setInnerTranslation(int dx, int dy) {
    inner.setTranslationX(dx);
    inner.setTranslationY(dy);
  }

  /**
   * Sets the inner content container.
   *
   * @param content The inner content.
   */
  public void setInnerContent(View content) {
    // Old views are removed first, so inner always holds at most one content view, sized to wrap
    // its content.
    inner.removeAllViews();
    inner.addView(content, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Set inset of this view.
   *
   * @param dx Horizontal inset in pixels.
   * @param dy Vertival inset in pixels.
   */
  public void setInsets(int dx, int dy) {
    insetRight = dx;
    insetBottom = dy;
  }

  /**
   * Sets the size of the container.
   * @param width The measured width.
   * @param height The measured height.
   */
  public void setMeasuredSize(int width, int height) {
    // setMeasuredDimension is protected, so this lets CalloutView set the size without a measure
    // pass.
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    /*
     * Now adjust the inner container to match its content.
     */
    inner.layout(left, top, right - insetRight, bottom - insetBottom);
  }

  /**
   * Returning false leaves the touch unconsumed, so it reaches the views beneath, such as the
   * MapView.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // consume the event unless it should reach the MapView
    return !owner.owner.passTouchEvents;
  }
}

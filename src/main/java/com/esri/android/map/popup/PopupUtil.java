package com.esri.android.map.popup;

import android.content.Context;

/**
 * Helpers of the popup views.
 */
final class PopupUtil {

  private PopupUtil() {
  }

  /**
   * @return the number of pixels of {@code dp} density-independent pixels on this screen,
   *         rounded to the nearest pixel.
   */
  static int convertDpInPixels(Context context, int dp) {
    float density = context.getResources().getDisplayMetrics().density;
    return (int) (dp * density + 0.5f);
  }
}

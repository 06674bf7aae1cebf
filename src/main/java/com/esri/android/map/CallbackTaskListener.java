/*
 * Relays the outcome of a background image fetch to a CallbackListener, then clears the owning
 * DynamicLayer's pendingTask, on either success or error.
 */
package com.esri.android.map;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.map.CallbackListener;

/*package*/class CallbackTaskListener implements TaskListener {

  final DynamicLayer layer;

  private final CallbackListener callback;
  
  public CallbackTaskListener(DynamicLayer layer, String url, CallbackListener callback) {
    this.layer = layer;
    this.callback = callback;
  }

  @Override
  public void onCompletion(short cb_ReceiveCode, Object data) {
    // Only receive code 1 forwards data; DynamicLayer.getImageAsych passes 1 once getImage
    // returns.
    if (cb_ReceiveCode == 1)
      callback.onCallback(data);
    // clear pending task
    layer.pendingTask = null;
  }

  @Override
  public void onError(Throwable th) {
    callback.onError(th);
    // clear pending task
    layer.pendingTask = null;
  }
}

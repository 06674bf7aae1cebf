package com.esri.core.map;

/**
 * Receives the outcome of an asynchronous operation: its result, or the error that ended it.
 */
public interface CallbackListener<V> {

  /**
   * Called with the result once the operation completes.
   */
  public void onCallback(V objs);

  /**
   * Called when the operation fails.
   */
  public void onError(Throwable e);

}

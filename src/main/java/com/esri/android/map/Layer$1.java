package com.esri.android.map;

import android.os.Handler;
import android.os.Message;

import com.esri.android.map.event.OnStatusChangedListener.STATUS;

class Layer$1 implements Handler.Callback {
  final Layer layer;

  Layer$1(Layer layer) {
    this.layer = layer;
  }

  /**
   * Same handling as Layer's main-thread callback: the listener is read at delivery time, and a
   * message counts as handled only if one is set.
   */
  @Override
  public boolean handleMessage(Message msg) {
    boolean handled = false;
    if (layer.onStatusChangedListener != null) {
      layer.onStatusChangedListener.onStatusChanged(layer,
          STATUS.fromInt(msg.getData().getInt("status")));
      handled = true;
    }
    return handled;
  }
}

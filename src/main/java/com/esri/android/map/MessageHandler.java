/*
 * Dispatches messages posted by CalloutView's handler back onto it by code. Every code, known or
 * not, is reported as handled, and the show code also ends the animating-show state that isShowing
 * relies on.
 */
package com.esri.android.map;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class MessageHandler implements Handler.Callback {
  final CalloutView owner;

  MessageHandler(CalloutView owner) {
    this.owner = owner;
  }

  @Override
  public boolean handleMessage(Message message) {
    switch (message.what) {
    case 0:
      // place a new content view
      owner.setContentAndLayout((View) message.obj);
      break;
    case 1:
      // make the callout visible
      owner.setVisibility(View.VISIBLE);
      owner.animatingShow = false;
      break;
    case 2:
      // relayout and redraw
      owner.invalidateAll();
      break;
    }
    return true;
  }
}

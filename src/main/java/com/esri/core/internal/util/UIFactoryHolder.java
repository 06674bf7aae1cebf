/*
 * Keeps one static UIFactory. getListener returns null until setUIFactory installs a factory, and
 * otherwise delegates to it.
 */
package com.esri.core.internal.util;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.map.CallbackListener;

public final class UIFactoryHolder {

  private static UIFactory uiFactory;

  public static TaskListener getListener(CallbackListener listener) {
    // The local copy keeps the null check and the call on one reference.
    UIFactory factory = uiFactory;
    if (factory == null)
      return null;

    return factory.getListener(listener);
  }

  public static void setUIFactory(UIFactory uiFactory) {
    UIFactoryHolder.uiFactory = uiFactory;
  }

}

/*
 * Supplies a TaskListener built for a given CallbackListener.
 */
package com.esri.core.internal.util;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.map.CallbackListener;

public interface UIFactory {
  
  public TaskListener getListener(CallbackListener listener);

}

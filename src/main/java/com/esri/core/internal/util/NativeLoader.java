package com.esri.core.internal.util;

/**
 * Provides loading SDK native library.
 */
public interface NativeLoader
{

  /**
   * Loads SDK native library if it is not loaded yet.
   */
  public void initialize();

  /**
   * Gets a value if it is running on android.
   */
  public boolean isAndroid();

}

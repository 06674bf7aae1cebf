package com.esri.core.internal.util;

import com.esri.core.internal.RuntimeHelper;

/**
 * Hands out the NativeLoader of the runtime this code runs in.
 */
public final class f {

  private static volatile NativeLoader loader;

  private f() {
  }

  /**
   * The loader, made on first use: initialize() loads the native library and registers the
   * runtime's symbol factory and user agent once per process (RuntimeHelper.initialize);
   * isAndroid() tells whether the Android runtime is what runs this code.
   */
  public static NativeLoader a() {
    NativeLoader current = loader;
    if (current == null) {
      synchronized (f.class) {
        current = loader;
        if (current == null) {
          current = new NativeLoader() {
            @Override
            public void initialize() {
              RuntimeHelper.initialize();
            }

            @Override
            public boolean isAndroid() {
              String vm = System.getProperty("java.vm.name");
              String vendor = System.getProperty("java.vendor");
              return (vm != null && vm.toLowerCase().contains("dalvik"))
                  || (vendor != null && vendor.toLowerCase().contains("android"));
            }
          };
          loader = current;
        }
      }
    }
    return current;
  }

}

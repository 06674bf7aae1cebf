package com.esri.core.internal.util;

import java.io.File;
import java.io.IOException;

public class TempDirUtil {

  /*
   * Creates a temporary file in order to obtain the path to a temporary
   * directory, then deletes the file and returns the directory
   */
  public static File getTempDirectory() throws IOException {
    // This creates a real file in the default temp location, which is deleted once its parent is
    // known.
    File tmpFile = File.createTempFile("dummy", null);
    File tmpDir = null;
    if (tmpFile != null) {
      tmpDir = tmpFile.getParentFile();
      // The delete result is ignored, and a leftover file does not change the returned directory.
      tmpFile.delete();
    }
    return tmpDir;
  }

}

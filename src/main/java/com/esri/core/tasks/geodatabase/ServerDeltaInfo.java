package com.esri.core.tasks.geodatabase;

import java.io.File;

/**
 * Holds a server delta filename and whether that file existed when this object was built.
 */
class ServerDeltaInfo
{
  public ServerDeltaInfo()
  {
  }

  public ServerDeltaInfo(String serverDeltaFilename)
  {
    _serverDeltaFilename = serverDeltaFilename;
    // Existence is checked once, here. A file created or deleted later does not change
    // isServerDeltaAvailable.
    _serverDeltaAvailable = new File(_serverDeltaFilename).exists();
  }

  /**
   * Gets the filename of the server delta file.
   *
   * @return The filename of the server delta file.
   */
  public String getServerDeltaFilename()
  {
    return _serverDeltaFilename;
  }

  /**
   * Returns true if the server delta file exists.
   *
   * @return true if the server delta file exists.
   */
  public boolean isServerDeltaAvailable()
  {
    return _serverDeltaAvailable;
  }

  private boolean _serverDeltaAvailable = false;
  private String _serverDeltaFilename;
}

package com.esri.core.map.ogc.kml;

/**
 * A node of a KML document the KML engine holds (a folder, placemark, overlay, network link...):
 * its name, description, visibility and child nodes. The engine creates the nodes and this
 * object reads the node it stands for through its handle.
 */
public class KmlNode {

  private final long handle;

  /**
   * The node the engine knows under the given handle.
   */
  KmlNode(long handle) {
    this.handle = handle;
  }

  public String getName() {
    return nativeGetName(handle);
  }

  /**
   * The KML element the node stands for, such as "Folder" or "Placemark".
   */
  public String getElementType() {
    return nativeGetElementType(handle);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof KmlNode && ((KmlNode) obj).handle == handle;
  }

  @Override
  public int hashCode() {
    return (int) (handle ^ (handle >>> 32));
  }

  @Override
  public String toString() {
    return "KmlNode [name=" + getName() + ", type=" + getElementType() + "]";
  }

  private static native String nativeGetName(long handle);

  private static native String nativeGetElementType(long handle);

}

package com.esri.core.map.ogc.kml;

import java.util.ArrayList;
import java.util.List;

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

  long getHandle() {
    return handle;
  }

  public String getName() {
    return nativeGetName(handle);
  }

  public String getDescription() {
    return nativeGetDescription(handle);
  }

  /**
   * The KML element the node stands for, such as "Folder" or "Placemark".
   */
  public String getElementType() {
    return nativeGetElementType(handle);
  }

  public boolean isVisible() {
    return nativeIsVisible(handle);
  }

  public void setVisible(boolean visible) {
    nativeSetVisible(handle, visible);
  }

  public boolean hasChildren() {
    return nativeGetChildCount(handle) > 0;
  }

  /**
   * The child nodes in document order; empty for a node without children.
   */
  public List<KmlNode> getChildren() {
    int count = nativeGetChildCount(handle);
    List<KmlNode> children = new ArrayList<KmlNode>(Math.max(count, 0));
    for (int i = 0; i < count; i++) {
      long child = nativeGetChild(handle, i);
      if (child != 0L) {
        children.add(new KmlNode(child));
      }
    }
    return children;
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

  private static native String nativeGetDescription(long handle);

  private static native String nativeGetElementType(long handle);

  private static native boolean nativeIsVisible(long handle);

  private static native void nativeSetVisible(long handle, boolean visible);

  private static native int nativeGetChildCount(long handle);

  private static native long nativeGetChild(long handle, int index);

}

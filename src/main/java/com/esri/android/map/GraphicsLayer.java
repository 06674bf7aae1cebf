package com.esri.android.map;

import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A layer of Graphics. The graphics are kept here by id, in drawing order, and every change is
 * handed on to the native layer that renders them.
 */
public class GraphicsLayer extends Layer {

  /**
   * STATIC draws the graphics into the map image; DYNAMIC redraws them on every frame.
   */
  public enum RenderingMode {
    STATIC, DYNAMIC
  }

  protected RenderingMode renderingMode = RenderingMode.DYNAMIC;

  /**
   * Graphic id to Graphic, in the order the graphics were added (the drawing order).
   */
  private final Map graphics = new LinkedHashMap();
  private final Set selectedIds = new HashSet();
  private final Set hiddenIds = new HashSet();
  private int nextId = 0;
  private Renderer renderer;

  /**
   * Creates a GraphicsLayer with its native layer and initializes it.
   */
  public GraphicsLayer() {
    super(true);
    initLayer();
  }

  /**
   * @param isDynamic
   *          whether the native layer is created now; without it a subclass creates it and
   *          calls initLayer itself.
   */
  protected GraphicsLayer(boolean isDynamic) {
    super(isDynamic);
  }

  /**
   * The native layer draws the graphics in the layer's rendering mode. (From the Layer
   * constructor, before this class's fields are set, the mode is still null: DYNAMIC.)
   */
  @Override
  protected long create() {
    return nativeCreateLayer(renderingMode == RenderingMode.STATIC);
  }

  /**
   * A graphics layer needs no service: it is initialized once its native layer exists.
   */
  @Override
  protected void initLayer() {
    if (nativeHandle != 0)
      changeStatus(STATUS.INITIALIZED);
    else
      changeStatus(STATUS.fromInt(-1006));
  }

  /**
   * Adds a graphic on top of the others.
   * 
   * @return the id of the added graphic, or -1 if the graphic is null.
   */
  public int addGraphic(Graphic graphic) {
    if (graphic == null)
      return -1;
    int id;
    synchronized (graphics) {
      id = nextId++;
      graphics.put(Integer.valueOf(id), graphic);
    }
    sendGraphic(id, graphic, true);
    return id;
  }

  /**
   * @return the ids of the added graphics, in the order of the array (-1 for a null entry).
   */
  public int[] addGraphics(Graphic[] graphicArray) {
    if (graphicArray == null)
      return new int[0];
    int[] ids = new int[graphicArray.length];
    for (int i = 0; i < graphicArray.length; i++)
      ids[i] = addGraphic(graphicArray[i]);
    return ids;
  }

  /**
   * Replaces the graphic with the given id; an unknown id or a null graphic is ignored.
   */
  public void updateGraphic(int id, Graphic graphic) {
    if (graphic == null)
      return;
    synchronized (graphics) {
      Integer key = Integer.valueOf(id);
      if (!graphics.containsKey(key))
        return;
      graphics.put(key, graphic);
    }
    sendGraphic(id, graphic, false);
  }

  /**
   * Replaces the graphics with the given ids by the graphics at the same index.
   */
  public void updateGraphics(int[] ids, Graphic[] graphicArray) {
    if (ids == null || graphicArray == null)
      return;
    int n = Math.min(ids.length, graphicArray.length);
    for (int i = 0; i < n; i++)
      updateGraphic(ids[i], graphicArray[i]);
  }

  public void removeGraphic(int id) {
    Object removed;
    synchronized (graphics) {
      removed = graphics.remove(Integer.valueOf(id));
      selectedIds.remove(Integer.valueOf(id));
      hiddenIds.remove(Integer.valueOf(id));
    }
    if (removed != null && nativeHandle != 0)
      nativeRemoveGraphic(nativeHandle, id);
  }

  public void removeGraphics(int[] ids) {
    if (ids == null)
      return;
    for (int id : ids)
      removeGraphic(id);
  }

  /**
   * Removes every graphic of this layer.
   */
  public void removeAll() {
    synchronized (graphics) {
      graphics.clear();
      selectedIds.clear();
      hiddenIds.clear();
    }
    if (nativeHandle != 0)
      nativeRemoveAll(nativeHandle);
  }

  /**
   * @return the graphic with the given id, or null.
   */
  public Graphic getGraphic(int id) {
    synchronized (graphics) {
      return (Graphic) graphics.get(Integer.valueOf(id));
    }
  }

  /**
   * @return the ids of all graphics, in drawing order.
   */
  public int[] getGraphicIDs() {
    synchronized (graphics) {
      int[] ids = new int[graphics.size()];
      int i = 0;
      for (Iterator it = graphics.keySet().iterator(); it.hasNext();)
        ids[i++] = ((Integer) it.next()).intValue();
      return ids;
    }
  }

  /**
   * @return at most {@code numberOfResults} ids of the visible graphics within the tolerance (in
   *         pixels) of the screen point, topmost first; an empty array when the layer is not on a
   *         map.
   */
  public int[] getGraphicIDs(float x, float y, int tolerance, int numberOfResults) {
    if (mapSurface == null || numberOfResults <= 0 || !isVisible())
      return new int[0];
    Point center = mapSurface.screenToMap(x, y);
    double resolution = mapSurface.getResolution();
    if (center == null || Double.isNaN(resolution))
      return new int[0];
    double radius = Math.max(tolerance, 0) * resolution;
    Envelope hitArea = new Envelope(center.getX() - radius, center.getY() - radius,
        center.getX() + radius, center.getY() + radius);

    int[] ids = getGraphicIDs();
    List hits = new ArrayList();
    for (int i = ids.length - 1; i >= 0 && hits.size() < numberOfResults; i--) {
      Graphic g = getGraphic(ids[i]);
      if (g == null || !isGraphicVisible(ids[i]))
        continue;
      Geometry geometry = g.getGeometry();
      if (geometry == null || geometry.isEmpty())
        continue;
      if (geometry instanceof Point) {
        Point p = (Point) geometry;
        double dx = p.getX() - center.getX();
        double dy = p.getY() - center.getY();
        if (Math.sqrt(dx * dx + dy * dy) <= radius)
          hits.add(Integer.valueOf(ids[i]));
      } else {
        Envelope extent = new Envelope();
        geometry.queryEnvelope(extent);
        if (extent.isIntersecting(hitArea))
          hits.add(Integer.valueOf(ids[i]));
      }
    }
    int[] result = new int[hits.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = ((Integer) hits.get(i)).intValue();
    return result;
  }

  public int getNumberOfGraphics() {
    synchronized (graphics) {
      return graphics.size();
    }
  }

  /**
   * @return the value of the object id field of every graphic, parallel to getGraphicIDs(); -1
   *         where a graphic has no integer value in that field.
   */
  public int[] getGraphicOIDs(String objectIdField) {
    int[] ids = getGraphicIDs();
    int[] oids = new int[ids.length];
    for (int i = 0; i < ids.length; i++) {
      Integer oid = getObjectID(ids[i], objectIdField);
      oids[i] = oid == null ? -1 : oid.intValue();
    }
    return oids;
  }

  /**
   * @return the value of the object id field of the graphic with the given id, or null.
   */
  protected Integer getObjectID(int graphicId, String objectIdField) {
    Graphic g = getGraphic(graphicId);
    if (g == null || objectIdField == null)
      return null;
    Object value = g.getAttributeValue(objectIdField);
    if (value instanceof Number)
      return Integer.valueOf(((Number) value).intValue());
    return null;
  }

  /**
   * Selects or deselects the graphics with the given ids.
   */
  public void setSelectedGraphics(int[] ids, boolean selected) {
    if (ids == null)
      return;
    for (int id : ids) {
      synchronized (graphics) {
        Integer key = Integer.valueOf(id);
        if (!graphics.containsKey(key))
          continue;
        if (selected)
          selectedIds.add(key);
        else
          selectedIds.remove(key);
      }
      if (nativeHandle != 0)
        nativeSetGraphicSelected(nativeHandle, id, selected);
    }
  }

  /**
   * @return the ids of the selected graphics, in drawing order.
   */
  public int[] getSelectionIDs() {
    int[] ids = getGraphicIDs();
    List selected = new ArrayList();
    synchronized (graphics) {
      for (int id : ids)
        if (selectedIds.contains(Integer.valueOf(id)))
          selected.add(Integer.valueOf(id));
    }
    int[] result = new int[selected.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = ((Integer) selected.get(i)).intValue();
    return result;
  }

  public void clearSelection() {
    setSelectedGraphics(getSelectionIDs(), false);
  }

  public void setGraphicVisible(int id, boolean visible) {
    synchronized (graphics) {
      Integer key = Integer.valueOf(id);
      if (!graphics.containsKey(key))
        return;
      if (visible)
        hiddenIds.remove(key);
      else
        hiddenIds.add(key);
    }
    if (nativeHandle != 0)
      nativeSetGraphicVisible(nativeHandle, id, visible);
  }

  private boolean isGraphicVisible(int id) {
    synchronized (graphics) {
      return graphics.containsKey(Integer.valueOf(id))
          && !hiddenIds.contains(Integer.valueOf(id));
    }
  }

  /**
   * Sends the visibility of every graphic to the native layer again.
   */
  protected void updateGraphicsVisibility() {
    if (nativeHandle == 0)
      return;
    int[] ids = getGraphicIDs();
    for (int id : ids)
      nativeSetGraphicVisible(nativeHandle, id, isGraphicVisible(id));
  }

  /**
   * Sets the renderer that gives a symbol to graphics that have none of their own.
   */
  public void setRenderer(Renderer renderer) {
    this.renderer = renderer;
    if (nativeHandle != 0) {
      nativeSetRenderer(nativeHandle, renderer == null ? null : renderer.toJson());
      int[] ids = getGraphicIDs();
      for (int id : ids) {
        Graphic g = getGraphic(id);
        if (g != null)
          sendGraphic(id, g, false);
      }
    }
  }

  public Renderer getRenderer() {
    return renderer;
  }

  /**
   * @return the symbol the graphic is drawn with: its own, else the renderer's, else null.
   */
  private Symbol getSymbol(Graphic graphic) {
    if (graphic == null)
      return null;
    Symbol symbol = graphic.getSymbol();
    if (symbol == null && renderer != null)
      symbol = renderer.getSymbol(graphic);
    return symbol;
  }

  private void sendGraphic(int id, Graphic graphic, boolean added) {
    if (nativeHandle == 0)
      return;
    Geometry geometry = graphic.getGeometry();
    byte[] shape = geometry == null ? null : GeometryEngine.geometryToEsriShape(geometry);
    Symbol symbol = getSymbol(graphic);
    String symbolJson = symbol == null ? null : symbol.toJson();
    if (added)
      nativeAddGraphic(nativeHandle, id, shape, symbolJson);
    else
      nativeUpdateGraphic(nativeHandle, id, shape, symbolJson);
  }

  @Override
  public void recycle() {
    synchronized (graphics) {
      graphics.clear();
      selectedIds.clear();
      hiddenIds.clear();
    }
    super.recycle();
  }

  native long nativeCreateLayer(boolean staticRendering);

  native void nativeAddGraphic(long handle, int id, byte[] shape, String symbolJson);

  native void nativeUpdateGraphic(long handle, int id, byte[] shape, String symbolJson);

  native void nativeRemoveGraphic(long handle, int id);

  native void nativeRemoveAll(long handle);

  native void nativeSetGraphicVisible(long handle, int id, boolean visible);

  native void nativeSetGraphicSelected(long handle, int id, boolean selected);

  native void nativeSetRenderer(long handle, String rendererJson);

  /**
   * @return the id of the topmost graphic whose drawn extent is hit by the envelope, or -1.
   */
  protected native int nativeExtentHit(long handle, double xmax, double ymax, double xmin,
      double ymin);

  protected native int nativeGetType(long handle);

  protected native int nativeGetFeatureCount(long handle, int type);

  protected native int nativeGetFeatureAt(long handle, int type, int index);

  protected native int nativeGetOID(long handle, int type, int index);
}

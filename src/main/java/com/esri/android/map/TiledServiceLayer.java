package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

/**
 * The base class for all tiled service layers.
 */
public abstract class TiledServiceLayer extends TiledLayer {
  TileInfo tileInfo;
  ImageFilter tileImageFilter;
  protected boolean isBingMap = false;
  public static final int initWithDpi = 96;
  public static final int WEB_MERCATOR_SPATIAL_REFERENCE_WKID = 102100;
  
  /**
   * The structure of a tiles cache.
   */
  public static class TileInfo {
    /**
     * The arrays are kept by reference, and the getters return the same arrays. Changing them
     * after construction changes what initLayer passes to native code.
     */
    public TileInfo(Point origin, double[] scales, double[] resolutions,
        int levels, int dpi, int tileWidth, int tileHeight) {
      this.origin = origin;
      this.scales = scales;
      this.resolutions = resolutions;
      this.levels = levels;
      this.dpi = dpi;
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
    }

    /**
     * Gets the number of dots per inch of the tiled service layer's
     * corresponding map tiles.
     * 
     * @return the number of dots per inch of the tiled service layer's
     *         corresponding map tiles.
     * 
     */
    public int getDPI() {
      return dpi;
    }

    /**
     * Gets the number of levels of the tiled service layer's corresponding map
     * tiles.
     * 
     * @return the number of levels of the tiled service layer's corresponding
     *         map tiles.
     * 
     */
    public int getLevels() {
      return levels;
    }

    /**
     * Gets the origin of the corresponding tile frames of the tiled service
     * layer.
     * 
     * @return the origin of the corresponding tile frame of the tiled service
     *         layer.
     * 
     */
    public Point getOrigin() {
      return origin;
    }

    /**
     * Gets the resolutions per pixel at each level of the tiled service layer's
     * corresponding map tiles.
     * 
     * @return the resolutions per pixel at each level of the tiled service
     *         layer's corresponding map tiles.
     * 
     */
    public double[] getResolutions() {
      return resolutions;
    }

    /**
     * Gets the scale values at each level of the tiled service layer's
     * corresponding map tiles.
     * 
     * @return the scale values at each level of the tiled service layer's
     *         corresponding map tiles.
     * 
     */
    public double[] getScales() {
      return scales;
    }

    /**
     * Gets the height of tiles in pixels of the tiled service layer's
     * corresponding map tiles.
     * 
     * @return the height of tiles in pixels of the tiled service layer's
     *         corresponding map tiles.
     * 
     */
    public int getTileHeight() {
      return tileHeight;
    }

    /**
     * Gets the width of tiles in pixels of the tiled service layer's
     * corresponding map tiles.
     * 
     * @return the width of tiles in pixels of the tiled service layer's
     *         corresponding map tiles.
     * 
     */
    public int getTileWidth() {
      return tileWidth;
    }

    Point origin;
    double[] scales;
    double[] resolutions;
    int levels;
    int dpi;
    int tileWidth;
    int tileHeight;
  }

  /**
   * Maps each tile key to its running fetch, with at most one entry per tile. Entries are added by
   * the requesting thread and removed on pool threads, hence a concurrent map.
   */
  protected final ConcurrentHashMap<String, Future<?>> pending = new ConcurrentHashMap<String, Future<?>>();

  public TiledServiceLayer(boolean isAsync) {
    super(isAsync);
  }

  public TiledServiceLayer(String url) {
    super(url, true);
  }

  /**
   * Example: URL hash 12345, level 3, row 7, column 9 gives the key "12345,3.7.9". The hash prefix
   * lets TileTaskListener drop results fetched under an earlier URL.
   */
  String createTileKey(int level, int row, int col) {
    StringBuilder sb = new StringBuilder();
    // add url hash code
    sb.append(this.getUrlHashCode());
    sb.append(",").append(level).append(".").append(row).append(".")
        .append(col);
    return sb.toString();
  }

  void storeTile(final int level, final int row, final int col,
      final byte[] bitmap) {
    if (nativeHandle != 0) {
      // A null bitmap is sent as length 0, the same as an empty tile.
      final int len = bitmap != null ? bitmap.length : 0;
      nativeSetTile(getID(), level, row, col, bitmap, len);
    }
  }

  void setCachePath(String path) {
    if (nativeHandle != 0) {
      nativeSetCachePath(nativeHandle, path);
    }
  }

  protected void cancelPendingTasks() {
    if (!pending.isEmpty()) {
      for (Map.Entry<String, Future<?>> entry : pending.entrySet()) {
        // Every task is cancelled with interruption. Exceptions are ignored so that one failure
        // doesn't stop the rest, and the map is cleared afterwards.
        Future<?> task = (Future<?>) entry.getValue();
        try {
          if (task != null) {
            task.cancel(true);
          }
        } catch (Exception e) {
        }
      }
      pending.clear();
      Log.i("ArcGIS.ThreadPool", "cancelPendingTasks...");
    }
  }

  protected void cancelRequest(int level, int row, int col) {
    String key = this.createTileKey(level, row, col);
    Future<?> task = pending.get(key);
    try {
      if (task != null) {
        task.cancel(true);
      }
    } catch (NullPointerException e) {
    }
    // A cancelled tile is stored as zero bytes, the same way TileCallback stores failed fetches.
    this.storeTile(level, row, col, new byte[] {});
    pending.remove(key);
  }
  
  @Override
  protected long create() {
    return nativeCreateLayer();
  }

  /**
   * Called on a pool thread. Anything it throws is routed to the listener's onError.
   */
  protected abstract byte[] getTile(int level, int row, int col);

  /**
   * Gets the tile info associated with this layer.
   * 
   * @return tile info.
   */
  public TileInfo getTileInfo() {
    return tileInfo;
  }

  @Override
  protected void initLayer() {
    // Initialization succeeds only with a spatial reference and a non-empty full extent. tileInfo
    // must be set through setTileInfo beforehand, because it is read without a null check.
    boolean status = false;
    SpatialReference spatialRef = getDefaultSpatialReference();
    if (spatialRef != null) {
      int id = spatialRef.getID();
      String wkt = spatialRef.getText();
      Envelope fullExtent = getFullExtent();
      if (fullExtent != null && !fullExtent.isEmpty()) {
        status = nativeInitialize(getID(), id, wkt, tileInfo.origin.getX(),
            tileInfo.origin.getY(), fullExtent.getXMin(), fullExtent.getYMin(),
            fullExtent.getXMax(), fullExtent.getYMax(), tileInfo.getScales(),
            tileInfo.getResolutions(), tileInfo.getLevels(),
            tileInfo.getDPI(), tileInfo.getTileWidth(), tileInfo.getTileHeight());
      }
    }
    // Bing layers report a different failure status from other tiled services.
    changeStatus(status ? OnStatusChangedListener.STATUS.INITIALIZED
        : OnStatusChangedListener.STATUS.fromInt(isBingMap ? -1005 : -1001));
  }

  native long nativeCreateLayer();
  native boolean nativeInitialize(long tilesvr, int wkid, String wkt,
      double originX, double originY, double xmin, double ymin, double xmax,
      double ymax, double[] scales, double[] resolutions, int levels, int dpi,
      int tileWidth, int tileHeight);
  native void nativeSetCachePath(long handle, String path);
  native void nativeSetTile(long tilesvr, int level, int row, int col,
      byte[] data, int dataLength);

  /**
   * Frees the resources occupied by a TiledServiceLayer object.
   */
  @Override
  public void recycle() {
    // cancel pending Tiles
    this.cancelPendingTasks();
    // Pending fetches are cancelled before the base class releases the layer.
    super.recycle();
  }

  protected void requestTile(final int level, final int row, final int col) {
    final String key = createTileKey(level, row, col);
    // in case we are submit the request again before the old
    // tile definition goes away due to time elapse, we may check
    // and only submit one request
    if (pending.containsKey(key)) {
      return;
    }
    try {
      // If the pool rejects the task, its pending entry is removed again, so a later request for
      // the same tile can submit it again.
      FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
        final TiledServiceLayer layer = TiledServiceLayer.this;

        @Override
        public void run() {
          // The URL hash is read when the task runs, not when it is submitted.
          int urlhash = layer.getUrlHashCode();
          TileTaskListener l = new TileTaskListener(layer, key, new TileCallback(
              layer, urlhash, level, row, col));
          try {
              // state 1 marks a completed request
              l.onCompletion((short) 1, layer.getTile(level, row, col));
          } catch (Throwable e) {
              l.onError(e);
          }
        }
      }, null);
      pending.put(key, task);
      getPoolExecutor().execute(task);
    } catch (RejectedExecutionException e) {
      // if execution is denied, ignore the request
      pending.remove(key);
    }
  }

  /**
   * Sets the image filter for the tiled service layer.
   * 
   * @param filter
   *          the image filter.
   */
  public void setTileImageFilter(ImageFilter filter) {
    tileImageFilter = filter;
  }

  protected void setTileInfo(TileInfo tileInfo) {
    this.tileInfo = tileInfo;
  }
}

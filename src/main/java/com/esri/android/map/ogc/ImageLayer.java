/*
 * Dynamic layer that downloads images by tile key, optionally rotates them, and merges the visible
 * ones into one PNG per draw request. addImage sets up the layer from the first tile, queues the
 * tile as pending and submits an ImageFetchTask. On the executor, fetchImage decodes and rotates
 * the image, and storeBitmap moves it from pending into imageBitmaps. getImage clears a shared
 * bitmap keyed by size, draws the stored tiles whose spatial reference matches and whose bounds
 * meet the requested envelope, and encodes the result. One lock, on imageBitmaps, guards both the
 * map and the pending list.
 */
package com.esri.android.map.ogc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.esri.android.map.DynamicLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.RequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 用来绘制图片的图层类。
 * 
 * ImageLayer是一个动态图层，它可以显示经过旋转变换的图
 * 片。图层的外包矩形区域是不经过图片形状变换的原始图片的位置。
 * 矩形区域可能比图片的实际可视区域大一些，以至于图片不一定填满
 * 整个图层绘制区域,具体参见addImage
 * 
 * 
 */
class ImageLayer extends DynamicLayer {

  /**
   * Holds tiles in the order their fetches finished; getImage draws in this order, so later tiles
   * cover earlier ones.
   */
  final Map imageBitmaps = Collections.synchronizedMap(new LinkedHashMap());

  Bitmap currentBitmap = null;
  private boolean initialized = false;
  /**
   * Tiles submitted but not yet stored, created lazily and guarded by the imageBitmaps lock; a
   * fetch whose tile is gone from here is discarded.
   */
  List pendingImages = null;

  /**
   * Static, so all instances share one reusable output bitmap per size key.
   */
  final static Map bitmapCache = new HashMap();

  public ImageLayer() {
    super(null);
  }

  /**
   * Map y grows upward and pixel y grows downward, so top and bottom are measured from opposite
   * edges. Example: bounds 0..100 on both axes at 200x200 pixels, extent 25..75 gives left 50,
   * right 150, top (100-75)/100*200 = 50, bottom 200-50 = 150.
   */
  private Rect toPixelRect(Envelope imgExtent, Envelope bounds, int width, int height) {
    int left = (int) Math.round((imgExtent.getXMin() - bounds.getXMin()) / bounds.getWidth() * width);
    int right = (int) Math.round((imgExtent.getXMax() - bounds.getXMin()) / bounds.getWidth() * width);
    int top = (int) Math.round((bounds.getYMax() - imgExtent.getYMax()) / bounds.getHeight() * height);
    int bottom = height - (int) Math.round((imgExtent.getYMin() - bounds.getYMin()) / bounds.getHeight() * height);

    return new Rect(left, top, right, bottom);
  }

  /**
   * 向图层中添加图片。
   * 
   * @param image 要添加的图片。
   */
  public void addImage(CachedTile image) {
    // On failure, initialized stays false and the next addImage tries again with its own tile.
    if (!initialized) {
      try {

          setDefaultSpatialReference(image.getSpatialReference());
          setFullExtent(image.getExtent());
          supportedSRs = new SpatialReference[] {image.getSpatialReference()};
          initLayer();
          initialized = true;
      }
      catch (Exception err) {
        Log.w("ArcGIS", "Fails to initialize image layer!");
      }
    }

    // A tile with no key can still initialize the layer but is never fetched or drawn.
    if (image.getKey() == null)
      return;

    synchronized (imageBitmaps) {
      if (pendingImages == null)
        pendingImages = new ArrayList();

      pendingImages.add(image);
    }

    getPoolExecutor().submit(new ImageFetchTask(this, image));
  }

  void fetchImage(CachedTile image) {
    try {
      // The tile key is the fetch source; an undecodable result is thrown and only logged.
      byte[] bytes = RequestHandler.fetchBytes(image.getKey(), (Map) null);
      Bitmap map = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

      if (map == null)
        throw new Exception("the image data could not be decoded.");

      // level holds the decoded height and index the width; later rotation math reads them back
      // through getLevel and getIndex.
      image.level = map.getHeight();
      image.index = map.getWidth();

      // The getOpacity value is used as a rotation angle in degrees, and zero skips rotation.
      if (image.getOpacity() != 0) {
        Matrix matrix = new Matrix();
        matrix.setRotate(-image.getOpacity(), image.getIndex() * 0.5f, image.getLevel() * 0.5f);

        RectF srcBound = new RectF(0, 0, image.getIndex(), image.getLevel());
        // The source rectangle becomes the bounding box of the rotated image, and its size sets
        // the output bitmap's size.
        matrix.mapRect(srcBound);
        image.column = Math.round(srcBound.width());
        image.row = Math.round(srcBound.height());

        Bitmap bmp = Bitmap.createBitmap(image.column, image.row, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        matrix.reset();
        matrix.setTranslate(-srcBound.left, -srcBound.top);
        // preRotate applies the rotation before the translation, so the rotated box starts at
        // pixel 0,0; corners outside the image stay transparent.
        matrix.preRotate(-image.getOpacity(), image.getIndex() * 0.5f, image.getLevel() * 0.5f);
        canvas.drawBitmap(map, matrix, null);

        Envelope extent = image.getExtent();
        RectF rect = new RectF((float) extent.getXMin(), (float) extent.getYMin(), (float) extent.getXMax(), (float) extent.getYMax());
        matrix.reset();
        // The angle sign is flipped because map y points up, so both rotations turn the same way
        // on screen. The rotated extent's bounding box becomes the drawing bounds.
        matrix.setRotate(image.getOpacity(), (float) extent.getCenterX(), (float) extent.getCenterY());
        matrix.mapRect(rect);

        image.bounds = new Envelope(rect.left, rect.top, rect.right, rect.bottom);
        storeBitmap(image, bmp);
        // The rotated copy holds the pixels now, so the decoded source is released.
        map.recycle();
      }
      else {
        image.column = image.index;
        image.row = image.level;
        image.bounds = image.getExtent();
        storeBitmap(image, map);
      }
    }
    catch (Exception e) {
      // The tile stays pending and is never drawn.
      Log.w("ArcGIS", "Fails to fetch the image!", e);
    }
  }

  /**
   * 从图层中删除图片。
   * 
   * @param image 要删除的图片。
   */
  public void removeImage(CachedTile image) {
    synchronized (imageBitmaps) {
      imageBitmaps.remove(image);
      if (pendingImages != null)
        pendingImages.remove(image);
    }
  }

  private void storeBitmap(CachedTile image, Bitmap bmp) {
    synchronized (imageBitmaps) {
      // The bitmap is stored only while the tile is still pending, so results for tiles removed or
      // cleared during their fetch are dropped.
      if (pendingImages != null && pendingImages.remove(image))
        imageBitmaps.put(image, bmp);
    }
  }

  /**
   * 返回图层中的所有图片。
   * 
   * @return 图片数组，图层中没有图片时返回 null。
   */
  public CachedTile[] createHandler() {
    if (imageBitmaps != null && imageBitmaps.size() > 0)
      return (CachedTile[]) imageBitmaps.keySet().toArray(new CachedTile[0]);

    return null;
  }

  /**
   * 从图层中删除所有图片。
   */
  public void clearImages() {
    synchronized (imageBitmaps) {
      imageBitmaps.clear();
      if (pendingImages != null)
        pendingImages.clear();
    }
  }

  /*
   * (非 Javadoc)
   * @see com.esri.android.map.DynamicLayer#getImage(int, int,com.esri.core.geometry.Envelope)
   */
  @Override
  public byte[] getImage(int width, int height, Envelope env) throws IOException {
    if (imageBitmaps == null)
      return null;

    // The key concatenates width and height, for example 480 and 800 give "480800".
    String mapKey = "" + getWidth() + getHeight();
    // Thread.interrupted also clears the flag; a cancelled request returns null at each check.
    if (Thread.interrupted()) {
      return null;
    }

    Canvas canvas = null;
    Bitmap bmp = null;
    synchronized (bitmapCache) {
      if (Thread.interrupted())
        return null;
      bmp = (Bitmap) bitmapCache.get(mapKey);
      if (bmp == null) {
        currentBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bitmapCache.put(mapKey, currentBitmap);
      }
      else
        currentBitmap = bmp;

      canvas = new Canvas(currentBitmap);
    }

    // Calls that share a cached bitmap take turns here, so one call cannot clear it while another
    // draws or encodes it.
    synchronized (currentBitmap) {
      if (Thread.interrupted())
        return null;

      canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

      synchronized (imageBitmaps) {
        Iterator entries = imageBitmaps.entrySet().iterator();

        while (entries.hasNext()) {
          Map.Entry entry = (Map.Entry) entries.next();
          CachedTile tile = (CachedTile) entry.getKey();
          bmp = (Bitmap) entry.getValue();

          // Tiles in a different spatial reference are skipped.
          if (tile.getSpatialReference().getLatestID() != getSpatialReference().getLatestID())
            continue;

          Envelope bounds = tile.bounds;
          Envelope visibleExtent = bounds.copy();
          // intersect changes the copy to the overlap, leaving the tile's bounds intact.
          if (!visibleExtent.intersect(env))
            continue;

          // The same overlap maps to source pixels in the tile bitmap and to target pixels in the
          // output.
          Rect src = toPixelRect(visibleExtent, bounds, bmp.getWidth(), bmp.getHeight());
          Rect target = toPixelRect(visibleExtent, env, width, height);
          canvas.drawBitmap(bmp, src, target, null);
        }
      }

      if (Thread.interrupted())
        return null;
      // return the data in the buffer
      byte[] body = null;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // PNG ignores the quality value; if compression fails the body stays null.
      if (currentBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)) {
        body = baos.toByteArray();
        baos.close();
      }

      return body;
    }
  }

  @Override
  public void setUrl(String url) {

  }
}

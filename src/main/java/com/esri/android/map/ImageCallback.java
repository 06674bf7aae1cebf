/*
 * Takes image bytes fetched for a DynamicLayer request and hands them to the layer's native image
 * for the extent this callback was created with. It drops the result if the thread was interrupted
 * or the layer has since recorded a different requested extent. When the layer has an ImageFilter,
 * the bytes are decoded to a mutable ARGB_8888 bitmap, filtered and re-encoded as PNG before the
 * hand-off.
 */
package com.esri.android.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.esri.core.map.CallbackListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/*package*/class ImageCallback implements CallbackListener {

  private double xMin;
  double yMin;
  double xMax;
  double yMax;
  final DynamicLayer layer;

  ImageCallback(DynamicLayer layer, double xMin, double yMin, double xMax, double yMax) {
    this.layer = layer;
    this.xMin = xMin;
    this.yMin = yMin;
    this.xMax = xMax;
    this.yMax = yMax;
  }

  public void handleImage(byte[] data) {
    // Interruption means the task was cancelled; the extent comparison below fails once
    // requestImage stores a newer extent.
    if (Thread.currentThread().isInterrupted())
      return;

    // check request status
    if (xMin != layer.requestedXMin || xMax != layer.requestedXMax
        || yMin != layer.requestedYMin || yMax != layer.requestedYMax)
      return;

    if (layer.imageFilter != null && data != null) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      options.inMutable = true;

      Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);      
      // If decoding or filtering yields null, the unfiltered bytes are passed on.
      Bitmap filteredBmp = bmp == null ? null : layer.imageFilter.applyFilter(bmp);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      if (filteredBmp != null) {
        filteredBmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
        data = bos.toByteArray();
      }
      
      try {
        bos.close();
      } catch (IOException e) {
        // ignore
      }
    }
    int imgLength = 0;
    // A null payload still reaches native code, with length 0.
    if (data == null) {
      imgLength = 0;
    } else {
      imgLength = data.length;
    }
    
    if (layer.nativeHandle != 0)
      layer.nativeSetImage(layer.getID(), xMin, yMin, xMax, yMax, data, imgLength);
  }

  @Override
  public void onCallback(Object data) {
    handleImage((byte[]) data);
  }

  @Override
  public void onError(Throwable th) {
    // Cancelling with interruption surfaces as these exceptions, so only other errors are logged.
    if (th instanceof InterruptedException
        || th instanceof InterruptedIOException) {
      // ignore this
    } else {
      Log.e("ArcGIS", "ImageCallback.onError", th);
    }
  }
}

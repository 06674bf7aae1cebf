/*
 * Shows logo images along the bottom of the map: an Esri logo decoded from a bundled resource and
 * a Bing logo obtained from a BingMapsLayer. createLogoBitmap sizes both logos from the screen
 * density and the smaller side of the parent MapView. The view must therefore already sit inside a
 * laid-out MapView before either logo is shown. setEsriLogoShown and setBingLogoShown add or
 * remove an ImageView and keep it in a field, so a repeated show call does nothing while that logo
 * is present. The Esri bitmap is kept only when a pixel sum at its center equals LOGO_CHECKSUM.
 */
package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.esri.android.map.bing.BingMapsLayer;

import java.io.IOException;
import java.io.InputStream;

class MapLogoView extends LinearLayout {

  static final String ESRI_LOGO_PATH = "res/G39405_Esri1.png";

  static final double LOGO_CHECKSUM = 8922649810.0D;

  ImageView bingLogo = null;

  ImageView esriLogo = null;

  public MapLogoView(Context context) {
    super(context);
    // The logos sit at the bottom of a layout that fills the MapView.
    setGravity(Gravity.BOTTOM);
    setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT));
    setPadding(5, 0, 0, 5);
  }

  private Bitmap createEsriLogo() {
    return createLogoBitmap(false, (BingMapsLayer) null);
  } 

  private Bitmap loadEsriLogo(int width, int height) {
    // The path has no leading slash, so it resolves against this class's package.
    InputStream stream = this.getClass().getResourceAsStream(ESRI_LOGO_PATH);
    BitmapFactory.Options op = new BitmapFactory.Options();
    op.outWidth = width;
    op.outHeight = height;
    op.inPurgeable = true;
    Bitmap bm;
    try {
      bm = BitmapFactory.decodeStream(stream, null, op);
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
          Log.e("ArcGIS", "fails to close ESRI logo stream");
        }
      }
    }
    // The check reads a 3x3 block from the center. For a 100x40 bitmap, that covers pixels (50,20)
    // to (52,22). A mismatch returns null, and the caller then logs an error instead of adding the
    // view.
    return isPlaceholderBitmap(bm, bm.getWidth() / 2, bm.getHeight() / 2, LOGO_CHECKSUM) ? bm : null;
  } 

  private Bitmap loadBingLogo(BingMapsLayer bingLayer) {
    return createLogoBitmap(true, bingLayer);
  } 

  // Compares the sum of the 3x3 pixels starting at (x, y) with the expected sum.
  private boolean isPlaceholderBitmap(Bitmap bitmap, int x, int y, double sum) {
    double totalPixel = 0.0D;

    for (int i = 0; i < 3; ++i) {
      for (int j = 0; j < 3; ++j) {
        // getPixel returns packed ARGB ints, which are negative when the alpha bit is set. A
        // double holds a sum of nine of them exactly, so the == test at the end is reliable.
        totalPixel += (double) bitmap.getPixel(x + i, y + j);
      } 
    } 

    return sum == totalPixel;
  } 

  private Bitmap createLogoBitmap(boolean isBingLogo, BingMapsLayer bingLayer) {
    WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics dis = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(dis);
    // Uses the geometric mean of the horizontal and vertical densities as a single dpi.
    float dpi = (float) Math.sqrt((double) (dis.xdpi * dis.ydpi));
    MapView parent = (MapView) this.getParent();
    // This is the smaller map side in inches. For example, 480 px at 160 dpi gives 3.0, which
    // takes the second branch: width 96, height 34. If size is NaN, neither branch runs and width
    // stays 90.
    double size = (double) Math.min(parent.getWidth(), parent.getHeight()) / dpi;
    int width = 90;
    if (size <= 2.7D) {
      width = (int) (0.47 * (double) dpi);
    } else if (size > 2.7D) {
      width = (int) (0.6D * (double) dpi);
    } 

    int height = (int) ((double) width / 2.8);
    return isBingLogo ? bingLayer.getBingLogo(width, height) : this.loadEsriLogo(width, height);
  } 

  void setEsriLogoShown(boolean show) {
    if (!show) {
      if (esriLogo != null) {
        this.removeView(esriLogo);
        esriLogo = null;
      } 

    } else if (esriLogo == null) {
      Bitmap bitmap = createEsriLogo();
      if (bitmap != null) {
        esriLogo = new ImageView(this.getContext());
        esriLogo.setBackgroundDrawable(null);
        esriLogo.setClickable(false);
        esriLogo.setImageBitmap(bitmap);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.rightMargin = 8;
        params.bottomMargin = 5;
        if (esriLogo.getParent() == null) {
          // Index 0 places the Esri logo before the Bing logo, which is appended at the end.
          this.addView(esriLogo, 0, params);
        } 
      } else {
        Log.e("ArcGIS", "fails to add ESRI logo for invalid image supplied");
      } 
    } 

  } 

  void setBingLogoShown(boolean show, BingMapsLayer bingLayer) {
    if (!show && bingLogo != null) {
      this.removeView(bingLogo);
      bingLogo = null;
    } else if (bingLayer != null && bingLogo == null) {
      Bitmap bitmap = loadBingLogo(bingLayer);
      if (bitmap != null) {
        bingLogo = new ImageView(this.getContext());
        bingLogo.setBackgroundDrawable(null);
        bingLogo.setClickable(false);
        bingLogo.setImageBitmap(bitmap);
        this.addView(bingLogo);
      } else {
        Log.e("ArcGIS", "fail to add the Bing Map Logo.");
      } 
    } 

  } 
}

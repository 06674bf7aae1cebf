package com.esri.android.map.ags;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.esri.android.map.TiledLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * <p>
 * ArcGISLocalTiledLayer implements a layer based on image tiles stored on the
 * local file system.
 * </p>
 */
public class ArcGISLocalTiledLayer extends TiledLayer {

  /**
   * Represents the thumbnail width
   */
  final static int THUMBNAIL_WIDTH = 200;

  /**
   * Represents the thumbnail height
   */
  final static int THUMBNAIL_HEIGHT = 133;

  /**
   * Creates a new ArcGISLocalTiledLayer instance with an URL.
   * 
   * @param url
   *          Path to the local tiles.
   */
  public ArcGISLocalTiledLayer(String url) {
    this(url, true);
  }

  /**
   * Creates a new ArcGISLocalTiledLayer instance with an URL for local tiled
   * layer. Whether to initialize the layer can be specified.
   * 
   * @param url
   *          Path to the local tiles.
   * @param initLayer
   *          Boolean indicates whether to initialize the layer right away.
   */
  public ArcGISLocalTiledLayer(String url, boolean initLayer) {
    super(url, true);

    // This layer initializes on the calling thread, before the constructor returns, rather than on
    // an executor.
    if (initLayer) {
      initLayer();
    }
  }

  /**
   * Reads only the "layers" array of the object at the parser's position, and drops entries that
   * ArcGISLayerInfo.fromJson returns as null. A null parser or a non-object position adds nothing.
   */
  private static void parseLayers(JsonParser jsonParser, List layers)
      throws JsonParseException, IOException {
    if (jsonParser == null) {
      return;
    }

    if (!JsonUtils.isStartObject(jsonParser)) {
      return;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String field = jsonParser.getCurrentName();
      jsonParser.nextToken();
      if ("layers".equals(field)) {
        if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {// #start
                                                                    // same as
                                                                    // [ tag
          while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            ArcGISLayerInfo ai = ArcGISLayerInfo.fromJson(jsonParser);
            if (ai != null) {
              layers.add(ai);
            }
          }
        }
      } else {
        jsonParser.skipChildren();
      }
    }

    return;
  }

  /**
   * Expects the parser to be on the opening brace already, so the caller must advance once first.
   * Together with parseContents and parseLayers, this walks
   * {"resources":[{"contents":{"layers":[...]}}]}.
   */
  private static void parseResources(JsonParser jsonParser, List layers)
      throws JsonParseException, IOException {
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      return;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String field = jsonParser.getCurrentName();
      jsonParser.nextToken();
      if ("resources".equals(field)) {
        if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {// #start
                                                                    // same as
                                                                    // [ tag
          while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            parseContents(jsonParser, layers);
          }
        }
      } else {
        jsonParser.skipChildren();
      }
    }

  }

  /**
   * The "contents" value is handed to parseLayers, which must start on that object's opening
   * brace.
   */
  private static void parseContents(JsonParser jsonParser, List layers)
      throws JsonParseException, IOException {
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      return;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String field = jsonParser.getCurrentName();
      jsonParser.nextToken();
      if ("contents".equals(field)) {
        parseLayers(jsonParser, layers);
      } else {
        jsonParser.skipChildren();
      }
    }

  }

  @Override
  public long create() {
    return nativeCreateLayer();
  }

  /**
   * Gets a list of ArcGISLayerInfo objects for the layers in this map service.
   * 
   * @return the layers list, an empty list if no layers are found
   */
  public List getLayers() {
    // Any failure ends parsing quietly and the layers read before it are still returned. When
    // nothing is found, the result is an empty list, never null.
    String legends = null;
    JsonParser jsonParser = null;
    final List layers = new ArrayList();
    try {
      String path = getUrl();
      if (path.startsWith("file://")) {// file url
        final URL cUrl = new URL(path);
        path = cUrl.getFile();
      }
      File tilesDir = new File(path);
      // For a tile directory, the description file sits two levels up. For example, tiles at
      // /a/b/c are described by /a/servicedescriptions/mapserver/mapserver.json.
      if (tilesDir.isDirectory()) {
        File json = new File(tilesDir.getParentFile().getParentFile().getAbsolutePath()
            + "/servicedescriptions/mapserver/mapserver.json");
        if (json.exists()) {
          jsonParser = JsonUtils.createParser(new FileInputStream(json));
          // Moves onto the root object, which parseResources requires.
          jsonParser.nextToken();
          parseResources(jsonParser, layers);
        }
      } else {
        // Otherwise the legend JSON comes from the native layer, so the handle must already be
        // initialized.
        legends = nativeHandle != 0 ? nativeGetLegendJson(nativeHandle) : null;
  
        if (legends != null && legends.length() > 0) {
          // legends summary includes legends information for all layers
          jsonParser = JsonUtils.createParserFromString(legends);
          parseLayers(jsonParser, layers);
        }
      }
    } catch (Exception ex) {
      // the layers parsed so far are returned
    } finally {
      if (jsonParser != null){
        try {
          jsonParser.close();
        } catch (IOException e) {
          //ignore
        }
      }
    }

    return layers;
  }

  /**
   * Gets the thumbnail image of the layer.
   * 
   * @return bitmap representing the thumbnail
   */
  public Bitmap getThumbnail() {
    try {
      String url = getUrl();
      String path = null;
      if(url.startsWith("file://")){// file url
        final URL cUrl = new URL(getUrl());
        path = cUrl.getFile();
      } else{
        path = url;
      }

      File tilesDir = new File(path);
      if (tilesDir.isDirectory()) {

        // Same layout as getLayers: tiles at /a/b/c look for /a/esriinfo/thumbnail/thumbnail.png.
        String thumbnailPath = tilesDir.getParentFile().getParentFile().getAbsolutePath() + "/"
            + "esriinfo/thumbnail/thumbnail.png";
        File thumbnailFile = new File(thumbnailPath);
        if (thumbnailFile.exists()) {
          return BitmapFactory.decodeFile(thumbnailPath);
        }
      } else {
        if (nativeHandle != 0) {
          // The native side draws into a fixed 200 x 133 ARGB_8888 bitmap, at 4 bytes per pixel
          // 106,400 bytes; a false result discards it.
          Bitmap bm = Bitmap.createBitmap(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT,
              Bitmap.Config.ARGB_8888);
          boolean result = nativeGetThumbnail(nativeHandle, bm);
          if (result) {
            return bm;
          }
        }
      }
    } catch (Exception e) {
      // Logs the cause's message when the exception wraps one; the method then returns null.
      Log.w("ArcGIS", e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
    }
    return null;
  }

  /**
   * Initializes the layer if it is created from url.
   */
  @Override
  public void initLayer() {
    // The handle is created once and reused on reinitialization.
    if (nativeHandle == 0) {
      nativeHandle = create();
    }

    if (nativeHandle == 0) {
      changeStatus(OnStatusChangedListener.STATUS
          .fromInt(-1000));
      return;
    }
    String path = getUrl();

    try {
      if(path.startsWith("file://")){// file url
        final URL cUrl = new URL(getUrl());
        path = cUrl.getFile();
      }

      // check if the file path exists
      File tilesDir = new File(path);
      // A missing path is reported before the native layer is asked to open it.
      if (!tilesDir.exists()) {
        Log.e("ArcGIS", "url =" + getUrl() + " is invalid path.");
        changeStatus(OnStatusChangedListener.STATUS
            .fromInt(-1001));
        return;
      }

      if (nativeInitialize(nativeHandle, path)) {

        // The spatial reference comes from the native layer as a well-known ID and must be set
        // before the full extent is stored again.
        super.setDefaultSpatialReference(SpatialReference
            .create(nativeGetSpatialReference(nativeHandle)));
        // update full extent to use the default spatial reference
        final Envelope fe = getFullExtent();
        setFullExtent(fe);

        changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
        return;
      }

      // A path that exists but fails native initialization gets the same status as a missing one.
      Log.e("ArcGIS", "url =" + getUrl() + " is invalid path.");
      changeStatus(OnStatusChangedListener.STATUS
          .fromInt((-1001)));

    } catch (Exception e) {
      Log.e("ArcGIS", "url =" + getUrl(), e);
      changeStatus(OnStatusChangedListener.STATUS
          .fromInt((-1001)));
    }

  }

  native long nativeCreateLayer();

  native double[] nativeGetLODScales(long nativeHandle);

  native String nativeGetLegendJson(long nativeHandle);

  native int nativeGetSpatialReference(long nativeHandle);

  native boolean nativeGetThumbnail(long nativeHanlde, Object bitmap);

  native boolean nativeInitialize(long nativeHandle, String path);

  @Override
  public void reinitializeLayer(UserCredentials credentials) {
    super.reinitializeLayer(credentials);
  }

  /**
   * Sets a new URL and reinitializes the layer.
   * 
   * @param url
   *          Path to the local tiles.
   */
  public void reinitializeLayer(final String url) {
    // The URL is replaced before reinitialization so the new path is read; no credentials are
    // passed for local tiles.
    setUrl(url);
    super.reinitializeLayer(null);
  }

}

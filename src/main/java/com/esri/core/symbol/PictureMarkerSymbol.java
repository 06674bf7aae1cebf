package com.esri.core.symbol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.CallbackListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Represents a picture-based symbol.
 */
public class PictureMarkerSymbol extends MarkerSymbol
{
  /**
   * Half the display size in DIP. Zero means "not yet derived", and initSize then computes the
   * value from the drawable.
   */
  private static final long serialVersionUID = 1L;
  public static final String TYPE = "esriPMS";
  
  /**
   * Stored and written to JSON. Only fetchDrawable and the String constructor fetch it.
   */
  String url = null;
  float halfWidth = 0;
  float halfHeight = 0;
  /** The drawable. */
  transient Drawable drawable = null;

  /**
   * Creates a picture marker symbol.
   */
  public PictureMarkerSymbol()
  {
    // NOP
  }  
  
  /**
   * Creates a picture marker symbol with the given context and drawable object.
   * 
   * @param context the context; its display density is used to scale the
   *        image. May be null.
   * @param drawable the drawable.
   */
  public PictureMarkerSymbol(Context context, Drawable drawable)
  {
    this.drawable = drawable;
    // The context supplies the display density that scales the image size.
    initSize(context);
  }
 
  /**
   * Creates a picture marker symbol with the given drawable object.
   * 
   * @param drawable the drawable.
   */
  public PictureMarkerSymbol(Drawable drawable)
  {
    this.drawable = drawable;
    // Without a context the density scale is 1, so the image's intrinsic pixel size becomes the
    // symbol size.
    initSize(null);
  }  
  
  /**
   * Copy constructor. Creates a picture marker symbol identical to the given
   * one.
   * 
   * @param symbol the picture marker symbol to copy.
   */
  public PictureMarkerSymbol(PictureMarkerSymbol symbol)
  {
    super(symbol);
    this.url = symbol.getUrl();
    this.drawable = symbol.getDrawable();
    this.halfWidth = symbol.halfWidth;
    this.halfHeight = symbol.halfHeight;
    // halfWidth and halfHeight are copied, so initSize derives them from the drawable at density 1
    // only where they are still zero. The drawable object itself is shared with the source symbol,
    // not cloned.
    initSize(null);
  }
  
  /**
   * Creates a picture marker symbol from the given url.
   * 
   * @param url the url to a PNG or JPG image.
   * 
   * @throws IOException if the URL cannot be fetched.
   */
  @Deprecated
  public PictureMarkerSymbol(String url) throws IOException
  {
    this.url = url;
    // This fetches the image over the network before the constructor returns.
    loadDrawable(url);
  }
  
  /**
   * Creates a picture marker symbol from its JSON representation. The image
   * is decoded from the base64 "imageData" property if present; the "url"
   * property is stored but not fetched.
   * <p>
   * Example: <code>
   * {
   *   "type": "esriPMS",
   *   "url": "http://localhost/resources/images/home.jpg",
   *   "imageData": null,
   *   "contentType": null,
   *   "width": 21,
   *   "height": 21,
   *   "angle": 0,
   *   "xoffset": 0,
   *   "yoffset": 0
   * }
   * </code>
   * 
   * @param jsonNode the JSON representation for a picture marker symbol.
   */
  public PictureMarkerSymbol(JsonNode jsonNode) throws IOException
  {
    super(jsonNode);
    
    // The halves follow the width and height read by the base constructor, e.g. width 21 gives
    // halfWidth 10.5.
    this.halfWidth = width / 2.f;
    this.halfHeight = height / 2.f;
    this.url = JsonUtils.getStringOrNull(jsonNode, "url");
    byte[] imageData = JsonUtils.getBytes(jsonNode, "imageData");
    
    if (imageData != null)
    {
      // Flag 0 is Base64.DEFAULT.
      byte[]base64DecodedImageData = Base64.decode(imageData, 0);
      
      String sourceName = url;
      // Drawable.createFromStream takes a source name. Without a url, a name that differs per call
      // is built from the clock.
      if (sourceName == null)
        sourceName = "PMS" + System.nanoTime();
        
      ByteArrayInputStream bais = null;
      try
      {
        bais = new ByteArrayInputStream(base64DecodedImageData);
        // This is null when the bytes are not a decodable image, and drawable is then left null.
        drawable = Drawable.createFromStream(bais, sourceName);
      }
      finally
      {
        if (bais != null)
          bais.close();
      }
    }
  }
  
  /**
   * Renders the drawable into a new ARGB bitmap whose size is the symbol's width and height,
   * truncated to whole pixels. The drawable paints within its own bounds.
   */
  private final BitmapDrawable toBitmapDrawable()
  {
    if (drawable != null)
    {
      Bitmap bitmap = Bitmap.createBitmap((int)getWidth(), (int)getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      drawable.draw(canvas);
      return new BitmapDrawable(bitmap);
    }
    else
    {
      return null;
    }
  }
  
  /**
   * Initializes the PMS size if the size is not set.
   * 
   * @param context the context.
   */
  private void initSize(Context context)
  {
    // Each half is derived only while it is still zero. Example: a 45 px image at density 2 gives
    // (int)(45 / 4) = 11, so the width becomes 22.
    float densityDPI = getDensityDPI(context);
    if (drawable != null)
    {
      if (halfWidth == 0)
        halfWidth = (int)((float)drawable.getIntrinsicWidth() / (2f * densityDPI));
      
      if (halfHeight == 0)
        halfHeight = (int)((float)drawable.getIntrinsicHeight() / (2f * densityDPI));
      
      // A drawable with no intrinsic size reports -1, which truncates to 0 here. A missing
      // dimension then borrows the other one, and both stay 0 if both are missing.
      if (halfWidth <= 0)
        halfWidth = halfHeight;
      
      if (halfHeight <= 0)
        halfHeight = halfWidth;
      
      // A width or height that was already set wins over the derived size.
      if (width == 0)
        setWidth(halfWidth * 2);
      
      if (height == 0)
        setHeight(halfHeight * 2);
      
      // Only drawables with empty bounds get sized here, so bounds set by the caller are kept.
      if (drawable.getBounds().equals(new Rect(0,0,0,0)))
      {
        drawable.setBounds(0, 0, (int)width, (int)height);
      }
    }
  }
  
  /**
   * A null url leaves the drawable unchanged. Any failure, runtime exceptions included, is
   * rethrown as IOException, and the stream is closed either way.
   */
  private void loadDrawable(final String urlString) throws IOException
  {
    if (urlString != null)
    {
      InputStream is = null;
      try
      {
        is = RequestHandler.openStreamWithCredentials(
            urlString, (Map) null, (AuthContext) null);
        drawable = Drawable.createFromStream(is, urlString);
        // Sizes set earlier are kept on reload, and density 1 is used.
        initSize(null);
      }
      catch(Exception e)
      {
        throw new IOException(e);
      }
      finally
      {
        if (is != null)
          is.close();
      }
    }
  }
  
  /**
   * Returns the display density scale (1 at baseline), not a dots-per-inch count. A null context
   * gives 1.
   */
  protected static float getDensityDPI(Context context)
  {
    float densityDPI = 1f;
    
    if (context != null)
    {
      // "window" is the Context.WINDOW_SERVICE name.
      WindowManager wm = (WindowManager)context.getSystemService("window");
      DisplayMetrics dm = new DisplayMetrics();
      wm.getDefaultDisplay().getMetrics(dm);
      densityDPI = dm.density;
    }
      
    return densityDPI;
  }
  
  @Override
  public Symbol copy() 
  {
    return new PictureMarkerSymbol(this);
  }
  
  /**
   * The drawable is not compared, so symbols with the same url and size are equal whatever image
   * they hold. hashCode uses the same fields.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    PictureMarkerSymbol other = (PictureMarkerSymbol) obj;
    if (Float.floatToIntBits(halfHeight) != Float.floatToIntBits(other.halfHeight))
      return false;
    if (Float.floatToIntBits(halfWidth) != Float.floatToIntBits(other.halfWidth))
      return false;
    if (url == null)
    {
      if (other.url != null)
        return false;
    } else if (!url.equals(other.url))
      return false;
    return true;
  }
  
  /**
   * Loads the image from the URL. 
   * 
   * @return the drawable.
   * 
   * @exception IOException if loading the image failed.
   * @exception IllegalStateException if the URL was not set before calling
   *            this method.
   */
  public Drawable fetchDrawable() throws IOException
  {
    if (url == null)
      throw new IllegalStateException("URL must be set before calling PictureMarkerSymbol.fetchDrawable()");
    
    loadDrawable(url);
    return drawable;
  }
  
  /**
   * Fetches the drawable on a worker thread and returns immediately. When 
   * done, the CallbackListener is notified with the drawable; in case of an 
   * error it is notified with the Exception and then with null.
   * 
   * @param listener callback listener
   * @return Future for the background worker task created by this method.
   */
  public Future fetchDrawable(final CallbackListener listener)
  {    
    // Runs on the shared fixed-size pool. The Future yields the drawable or the failure.
    // A listener, if set, always gets onCallback: with the drawable on success, or with null
    // after onError on failure.
    return SharedExecutors.fixedPool.submit(new Callable()
    {
      public Drawable fetchAndNotify()
        throws IOException, InterruptedException
      {
        Drawable theDrawable = null;
        try
        {
          // A task interrupted before it runs skips the fetch.
          if (Thread.currentThread().isInterrupted())
            throw new InterruptedException();
          
          theDrawable = PictureMarkerSymbol.this.fetchDrawable();
        }
        catch (Exception e)
        {
          if (listener != null)
          {
            listener.onError(e);
          }
          // Rethrown so that the Future reports the failure as well.
          throw e;
        }
        finally
        {
          if (listener != null)
          {
            listener.onCallback(theDrawable);
          }
        }
        
        return theDrawable;
      }
      
      @Override
      public Object call()
        throws IOException, InterruptedException
      {
        return fetchAndNotify();
      }
    });
  }
  
  /**
   * Returns the drawable which is associated with this symbol.
   * 
   * @return the drawable.
   */
  public Drawable getDrawable() 
  {
    return drawable;
  }
  
  /**
   * Returns the URL of the image.
   * 
   * @return the url to the image.
   */
  public String getUrl()
  {
    return url;
  }
  
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + Float.floatToIntBits(halfHeight);
    result = prime * result + Float.floatToIntBits(halfWidth);
    result = prime * result + ((url == null) ? 0 : url.hashCode());
    return result;
  }
  /**
   * Sets the URL of the image.
   * 
   * @param url the url to the image.
   */
  public void setUrl(String url)
  {
    this.url = url;
  }
  
  static void writeImageData(JsonGenerator writer, BitmapDrawable bitmapDrawable)
  {
    if (bitmapDrawable != null)
    {
      Bitmap bitmap = bitmapDrawable.getBitmap();
      if (bitmap != null)
      {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 70 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 70, baos);
        try 
        {
          // Flush and close on a ByteArrayOutputStream do nothing. The catches exist only to
          // satisfy the checked exception.
          baos.flush();
        } 
        catch (IOException e) 
        {
          //Ignore
        }
        JsonUtils.writeBinaryField(writer, "imageData",
            baos.toByteArray());
        // contentType is written only together with image data.
        JsonUtils.writeNonEmptyStringField(writer, "contentType", "image/png");
        try 
        {
          baos.close();
        } 
        catch (IOException e) 
        {
          //Ignore
        }
      }
    }
  }
  
  @SneakyThrows
  @Override
  public String toJson()
  {
    StringWriter stringWriter = new StringWriter();
    JsonGenerator writer = JsonUtils.createGenerator(stringWriter);

    writer.writeStartObject();
    // Field order: type, base fields, url, then image data.
    JsonUtils.writeNonEmptyStringField(writer, "type", TYPE);
    super.writeBaseFields(writer);
    
    if (url != null)
    {
      JsonUtils.writeNonEmptyStringField(writer, "url", url);
    }
    
    // Non-bitmap drawables are rasterized first so that every drawable can be written as PNG image
    // data.
    if (drawable != null)
    {
      BitmapDrawable bd = null;
      if (drawable instanceof BitmapDrawable)
        bd = (BitmapDrawable) drawable;
      else 
        bd = toBitmapDrawable();
      writeImageData(writer, bd);
    }
    
    writer.writeEndObject();
    writer.close();
    
    return stringWriter.toString(); 
  }
}

package com.esri.core.symbol;

import android.graphics.drawable.Drawable;

import com.esri.core.map.CallbackListener;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * The task behind fetchDrawable(CallbackListener). A listener, if set, always gets onCallback:
 * with the drawable on success, or with null after onError on failure.
 */
class PictureMarkerSymbol$1 implements Callable
{
  final PictureMarkerSymbol symbol;
  final CallbackListener listener;
  
  PictureMarkerSymbol$1(PictureMarkerSymbol symbol, CallbackListener listener)
  {
    this.symbol = symbol;
    this.listener = listener;
  }
  
  public Drawable fetchAndNotify()
    throws IOException, InterruptedException
  {
    Drawable theDrawable = null;
    try
    {
      // A task interrupted before it runs skips the fetch.
      if (Thread.currentThread().isInterrupted())
        throw new InterruptedException();
      
      theDrawable = this.symbol.fetchDrawable();
    }
    catch (Exception e)
    {
      if (this.listener != null)
      {
        this.listener.onError(e);
      }
      // Rethrown so that the Future reports the failure as well.
      throw e;
    }
    finally
    {
      if (this.listener != null)
      {
        this.listener.onCallback(theDrawable);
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
}

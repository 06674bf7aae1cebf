package com.esri.core.geodatabase;

import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.map.CallbackListener;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.concurrent.Callable;

class GeodatabaseFeatureServiceTable$11 implements Callable {
   final GeodatabaseFeatureServiceTable table;
   final long objectId;
   final long attachmentId;
   final CallbackListener listener;

   GeodatabaseFeatureServiceTable$11(GeodatabaseFeatureServiceTable table, long objectId, long attachmentId, CallbackListener listener) {
      this.table = table;
      this.objectId = objectId;
      this.attachmentId = attachmentId;
      this.listener = listener;
   }

   /**
    * Returns the stored attachment bytes from retrieveAttachment, first downloading them when none
    * are stored for this object and attachment id.
    */
   public InputStream fetchAttachment() {
      try {
         // keeps the InterruptedException handler legal; callees may throw it without declaring it
         if(false) {
            throw (InterruptedException)null;
         }

         ByteArrayInputStream cached = this.table.retrieveAttachment(this.objectId, this.attachmentId);
         InputStream result;
         if(cached != null) {
            if(this.listener != null) {
               this.listener.onCallback(cached);
            }

            result = cached;
         } else {
            // Example: service URL "…/FeatureServer/0", object 12 and attachment 3 give
            // "…/FeatureServer/0/12/attachments/3".
            StringBuilder url = (new StringBuilder(this.table.getServiceUrl())).append('/').append(this.objectId).append("/attachments/").append(this.attachmentId);
            HashMap params = new HashMap();
            params.put("f", "json");
            // An interrupt before the request opens returns null, and the listener is never
            // called.
            if(Thread.currentThread().isInterrupted()) {
               return null;
            }

            InputStream stream = HttpRequestHandler.openStreamWithCredentials(url.toString(), params, AuthContext.create(this.table.getServiceUrl(), this.table.credentials));
            GeodatabaseFeatureServiceTable.access$2000(this.table, this.objectId, this.attachmentId, stream);
            // Read back through retrieveAttachment after access$2000, so both paths hand out a
            // ByteArrayInputStream from the same source.
            ByteArrayInputStream downloaded = this.table.retrieveAttachment(this.objectId, this.attachmentId);
            if(this.listener != null) {
               this.listener.onCallback(downloaded);
            }

            result = downloaded;
         }

         return result;
      } catch (InterruptedException e) {
         // The interrupt flag is restored and null returned, with no callback.
         Thread.currentThread().interrupt();
      } catch (InterruptedIOException e) {
         if(e.getCause() instanceof InterruptedException) {
            Thread.currentThread().interrupt();
         }
      } catch (Exception e) {
         // Failures give onError followed by onCallback(null), so the listener always gets a final
         // callback.
         if(this.listener != null) {
            this.listener.onError(e);
            this.listener.onCallback((Object)null);
         }
      }

      return null;
   }

   @Override
   public Object call() {
      return this.fetchAttachment();
   }
}

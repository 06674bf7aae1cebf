package com.esri.core.geodatabase;

import com.esri.core.internal.tasks.ags.AttachmentsInput;
import com.esri.core.internal.tasks.ags.DownloadAttachmentTask;
import com.esri.core.map.CallbackListener;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

class GeodatabaseFeatureServiceTable$10 implements Callable {
   final GeodatabaseFeatureServiceTable table;
   final long objectId;
   final CallbackListener listener;

   GeodatabaseFeatureServiceTable$10(GeodatabaseFeatureServiceTable table, long objectId, CallbackListener listener) {
      this.table = table;
      this.objectId = objectId;
      this.listener = listener;
   }

   /**
    * Returns the feature's attachment infos: an empty list when the native check finds none, null
    * on interrupt or failure.
    */
   public List fetchAttachmentInfos() {
      try {
         // keeps the InterruptedException handler legal; callees may throw it without declaring it
         if(false) {
            throw (InterruptedException)null;
         }

         List infos;
         if(this.table.nativeFeatureHasNoAttachments(this.table.getHandle(), this.table.layerIndex, this.objectId)) {
            infos = new ArrayList();
         } else {
            infos = this.table.queryAttachmentInfos(this.objectId);
         }

         List result;
         // A null from queryAttachmentInfos leads to a download, access$2100 on the stream, then a
         // second query.
         if(infos != null) {
            if(this.listener != null) {
               this.listener.onCallback(infos);
            }

            result = infos;
         } else {
            AttachmentsInput input = new AttachmentsInput();
            input.setObjectId(this.objectId);
            DownloadAttachmentTask task = new DownloadAttachmentTask(input, this.table.getServiceUrl(), this.table.credentials);
            // An interrupt before the download returns null, and the listener is never called.
            if(Thread.currentThread().isInterrupted()) {
               return null;
            }

            InputStream stream = task.download();
            GeodatabaseFeatureServiceTable.access$2100(this.table, this.objectId, stream);
            infos = this.table.queryAttachmentInfos(this.objectId);
            if(this.listener != null) {
               this.listener.onCallback(infos);
            }

            result = infos;
         }

         return result;
      } catch (InterruptedException e) {
         // Interrupts end with null and no listener call; the flag is set again so callers still
         // see it.
         Thread.currentThread().interrupt();
      } catch (InterruptedIOException e) {
         // The flag is restored only when the I/O interruption was caused by a thread interrupt.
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
      return this.fetchAttachmentInfos();
   }
}

/*
 * Runs a table's initialization as a Callable and returns the table's status afterwards; when a
 * listener is given it gets onError for any failure and then onCallback with the status in every
 * case.
 */
package com.esri.core.geodatabase;

import com.esri.core.map.CallbackListener;

import java.util.concurrent.Callable;

class GeodatabaseFeatureServiceTable$1 implements Callable {
   final GeodatabaseFeatureServiceTable table;
   final CallbackListener listener;

   GeodatabaseFeatureServiceTable$1(GeodatabaseFeatureServiceTable table, CallbackListener listener) {
      this.table = table;
      this.listener = listener;
   }

   public GeodatabaseFeatureServiceTable$Status initialize() {
      try {
         // Only an UNINITIALIZED table is initialized; any other status is just reported again.
         if(this.table.status == GeodatabaseFeatureServiceTable$Status.UNINITIALIZED) {
            this.table.initializeInternal();
         }
      } catch (Exception e) {
         GeodatabaseFeatureServiceTable.access$2500(this.table, e);
         if(this.listener != null) {
            this.listener.onError(e);
         }
      } catch (Error error) {
         // Errors are wrapped so they follow the same reporting path as exceptions.
         Exception e = new Exception(error);
         e.fillInStackTrace();
         GeodatabaseFeatureServiceTable.access$2500(this.table, e);
         if(this.listener != null) {
            this.listener.onError(e);
         }
      }

      if(this.listener != null) {
         this.listener.onCallback(this.table.status);
      }

      return this.table.status;
   }

   @Override
   public Object call() {
      return this.initialize();
   }
}

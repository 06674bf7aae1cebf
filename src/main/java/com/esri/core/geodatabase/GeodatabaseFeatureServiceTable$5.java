/*
 * Runs a query against a table as a Callable through access$2300, passing the caller's flag and
 * true, and reports the outcome as a Boolean.
 */
package com.esri.core.geodatabase;

import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.query.QueryParameters;

import java.io.IOException;
import java.util.concurrent.Callable;

class GeodatabaseFeatureServiceTable$5 implements Callable {
   final GeodatabaseFeatureServiceTable table;
   final QueryParameters parameters;
   final boolean flag;
   final CallbackListener listener;

   GeodatabaseFeatureServiceTable$5(GeodatabaseFeatureServiceTable table, QueryParameters parameters, boolean flag, CallbackListener listener) {
      this.table = table;
      this.parameters = parameters;
      this.flag = flag;
      this.listener = listener;
   }

   public Boolean executeQuery() throws IOException, InterruptedException {
      Boolean success = Boolean.TRUE;

      Boolean result;
      try {
         // An interrupted thread fails the query before any work, taking the failure path below.
         if(Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
         }

         GeodatabaseFeatureServiceTable.access$2300(this.table, this.parameters, this.flag, true);
      } catch (Exception e) {
         success = Boolean.FALSE;
         if(this.listener != null) {
            this.listener.onError(e);
         }

         throw e;
      } finally {
         result = success;
         if(this.listener != null) {
            this.listener.onCallback(success);
         }

      }

      return result;
   }

   @Override
   public Object call() throws IOException, InterruptedException {
      return this.executeQuery();
   }
}

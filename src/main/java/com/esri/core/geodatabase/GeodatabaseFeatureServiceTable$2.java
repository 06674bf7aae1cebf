/*
 * Queries the records related to a table through one of its relationships, as a Callable for an
 * executor. It finds the related table from the relationship id, initializes it when needed, sets
 * the output spatial reference to the source table's, then hands the query to access$1900 with
 * cache flags taken from the related table's request mode. The listener gets the result map
 * through onCallback, or onError and then onCallback(null) on failure, and the failure is rethrown
 * to the executor.
 */
package com.esri.core.geodatabase;

import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.query.RelatedQueryParameters;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

class GeodatabaseFeatureServiceTable$2 implements Callable {
   final GeodatabaseFeatureServiceTable table;
   final RelatedQueryParameters parameters;
   final CallbackListener listener;

   GeodatabaseFeatureServiceTable$2(GeodatabaseFeatureServiceTable table, RelatedQueryParameters parameters, CallbackListener listener) {
      this.table = table;
      this.parameters = parameters;
      this.listener = listener;
   }

   public Map queryRelated() throws IOException, InterruptedException {
      Map result;
      try {
         try {
            // A task cancelled before it starts fails at once without touching the relationship.
            if(Thread.currentThread().isInterrupted()) {
               throw new InterruptedException();
            }

            Relationship relationship = this.table.getRelationship(this.parameters.getRelationshipId());
            // A missing relationship and one with no related table end in the same error.
            GeodatabaseFeatureServiceTable relatedTable = relationship != null?(GeodatabaseFeatureServiceTable)relationship.getRelatedTable():null;
            if(relatedTable == null) {
               throw new IllegalStateException("Related table does not exist. Unable to import features.");
            }

            if(relatedTable.getStatus() == GeodatabaseFeatureServiceTable$Status.UNINITIALIZED) {
               relatedTable.initialize();
            }

            if(relatedTable.getStatus() != GeodatabaseFeatureServiceTable$Status.INITIALIZED) {
               throw new IllegalStateException("Failed to initialize related table.");
            }

            // This changes the caller's parameters object, so it carries the source table's
            // spatial reference after the call.
            this.parameters.setOutSpatialReference(this.table.getSpatialReference());
            GeodatabaseFeatureServiceTable$FeatureRequestMode mode = relatedTable.getFeatureRequestMode();
            switch(mode) {
            case MANUAL_CACHE:
            case ON_INTERACTION_CACHE:
            case ON_INTERACTION_NO_CACHE:
               // For example ON_INTERACTION_NO_CACHE passes true in both flag positions, while the
               // two cache modes pass false, false.
               boolean noCache = mode == GeodatabaseFeatureServiceTable$FeatureRequestMode.ON_INTERACTION_NO_CACHE;
               result = GeodatabaseFeatureServiceTable.access$1900(this.table, this.parameters, relatedTable, noCache, noCache);
               break;
            default:
               throw new UnsupportedOperationException(String.format("Operation not supported for FeatureRequestMode %s.", new Object[]{this.table.featureRequestMode}));
            }
         } catch (Exception e) {
            if(this.listener != null) {
               this.listener.onError(e);
            }

            throw e;
         }
      } catch (Throwable t) {
         if(this.listener != null) {
            this.listener.onCallback((Object)null);
         }

         throw t;
      }

      if(this.listener != null) {
         this.listener.onCallback(result);
      }

      return result;
   }

   @Override
   public Object call() throws IOException, InterruptedException {
      return this.queryRelated();
   }
}

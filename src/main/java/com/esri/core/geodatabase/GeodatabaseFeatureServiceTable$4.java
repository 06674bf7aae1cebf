/*
 * Fetches features for a table from its feature service as a background Callable and feeds the
 * response stream to access$2400. The query is built from an optional envelope, the table's query
 * spatial reference, its out fields and a where clause joining the table filter with an object-id
 * clause in ON_INTERACTION_CACHE mode. The interrupt status is checked before and after the
 * network fetch, and failures are swallowed, so the return value, always null, tells callers
 * nothing.
 */
package com.esri.core.geodatabase;

import com.esri.core.geometry.Envelope;
import com.esri.core.internal.tasks.ags.FeatureQueryTask;
import com.esri.core.internal.tasks.ags.query.FeatureQueryInput;
import com.esri.core.tasks.SpatialRelationship;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;

class GeodatabaseFeatureServiceTable$4 implements Callable {
   final GeodatabaseFeatureServiceTable table;
   final double[] extent;
   final long[] objectIds;

   GeodatabaseFeatureServiceTable$4(GeodatabaseFeatureServiceTable table, double[] extent, long[] objectIds) {
      this.table = table;
      this.extent = extent;
      this.objectIds = objectIds;
   }

   public Void queryFeaturesInEnvelope() {
      InputStream stream = null;

      try {
         // keeps the InterruptedException handler legal; callees may throw it without declaring it
         if(false) {
            throw (InterruptedException)null;
         }

         FeatureQueryInput input = new FeatureQueryInput();
         // Elements 0 to 3 of extent go straight to the Envelope constructor; a null extent sets
         // no geometry filter at all.
         if(this.extent != null) {
            Envelope envelope = new Envelope(this.extent[0], this.extent[1], this.extent[2], this.extent[3]);
            input.setGeometry(GeodatabaseFeatureServiceTable.access$1500(this.table, envelope));
         }

         // The same reference is used for input and output so geometries sent and returned share
         // one system.
         if(this.table.querySpatialReference != null) {
            input.setOutSpatialReference(this.table.querySpatialReference);
            input.setInSpatialReference(this.table.querySpatialReference);
         }

         input.setSpatialRelationship(SpatialRelationship.INTERSECTS);
         String[] outFields;
         // A null or empty field list falls back to all fields.
         if(this.table.outFields != null && this.table.outFields.length > 0) {
            outFields = this.table.outFields;
         } else {
            outFields = new String[]{"*"};
         }

         input.setOutFields(outFields);
         String where = null;
         if(this.table.featureRequestMode == GeodatabaseFeatureServiceTable$FeatureRequestMode.ON_INTERACTION_CACHE) {
            where = this.table.buildWhereClause(this.objectIds);
         }

         // For example a table filter POP > 100 and an id clause C give POP > 100 AND C; either
         // alone is used as is, and with neither the where stays null.
         if(this.table.whereClause != null && !this.table.whereClause.isEmpty()) {
            if(where != null && !where.isEmpty()) {
               where = this.table.whereClause + " AND " + where;
            } else {
               where = this.table.whereClause;
            }
         }

         input.setWhere(where);
         String serviceUrl = this.table.getServiceUrl();
         // An interrupt here skips the request entirely.
         if(Thread.currentThread().isInterrupted()) {
            return null;
         }

         FeatureQueryTask task = new FeatureQueryTask(input, serviceUrl, this.table.credentials);
         stream = task.fetch();
         // A response that arrives after an interrupt is closed without being read.
         if(!Thread.currentThread().isInterrupted()) {
            boolean noCache = this.table.featureRequestMode == GeodatabaseFeatureServiceTable$FeatureRequestMode.ON_INTERACTION_NO_CACHE;
            GeodatabaseFeatureServiceTable.access$2400(this.table, stream, this.table.layerIndex, noCache, false);
         }
      } catch (InterruptedException e) {
         // The interrupt is restored on the thread rather than rethrown, since this task throws
         // nothing.
         Thread.currentThread().interrupt();
      } catch (InterruptedIOException e) {
         if(e.getCause() instanceof InterruptedException) {
            Thread.currentThread().interrupt();
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if(stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

      }

      return null;
   }

   @Override
   public Object call() {
      return this.queryFeaturesInEnvelope();
   }
}

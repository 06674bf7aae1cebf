package com.esri.core.geodatabase;

import com.esri.core.internal.tasks.ags.ApplyEditsInput;
import com.esri.core.internal.tasks.ags.ApplyEditsTask;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureEditResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

class GeodatabaseFeatureServiceTable$6 implements Callable {
   final GeodatabaseFeatureServiceTable table;
   final List addedFeatures;
   final List updatedFeatures;
   final List deletedFeatures;
   final CallbackListener listener;
   final long editId;

   GeodatabaseFeatureServiceTable$6(GeodatabaseFeatureServiceTable table, List addedFeatures, List updatedFeatures, List deletedFeatures, CallbackListener listener, long editId) {
      this.table = table;
      this.addedFeatures = addedFeatures;
      this.updatedFeatures = updatedFeatures;
      this.deletedFeatures = deletedFeatures;
      this.listener = listener;
      this.editId = editId;
   }

   /**
    * Sends adds, updates and deletes in one applyEdits request and returns the per-feature errors.
    * If the request itself fails, onError is called and the list may be empty or partial.
    */
   public List applyEdits() {
      ArrayList succeededIds = new ArrayList();
      ArrayList serverIds = new ArrayList();
      ArrayList failedIds = new ArrayList();
      ArrayList errors = new ArrayList();

      try {
         // keeps the InterruptedException handler legal; callees may throw it without declaring it
         if(false) {
            throw (InterruptedException)null;
         }

         ApplyEditsInput input = new ApplyEditsInput();
         input.setSpatialReference(this.table.getSpatialReference());
         input.adds = (Feature[])this.addedFeatures.toArray(new Feature[0]);
         input.updates = (Feature[])this.updatedFeatures.toArray(new Feature[0]);
         long[] deleteIds = new long[this.deletedFeatures.size()];
         int index = 0;

         for(Iterator iterator = this.deletedFeatures.iterator(); iterator.hasNext(); ++index) {
            // Each deleted feature must hold a Long in the object id field; any other value
            // throws, and the whole request is handled as failed.
            deleteIds[index] = ((Long)((Feature)iterator.next()).getAttributeValue(this.table.getObjectIdField())).longValue();
         }

         input.deletes = deleteIds;
         ApplyEditsTask task = new ApplyEditsTask(input, this.table.getServiceUrl(), this.table.credentials, null);
         // On interrupt before sending, access$1700 gets null for the succeeded ids; the finally
         // block still reports and calls back.
         if(Thread.currentThread().isInterrupted()) {
            failedIds = GeodatabaseFeatureServiceTable.access$1700(this.table, (List)null, this.addedFeatures, this.updatedFeatures, this.deletedFeatures);
            return errors;
         }

         // results[0] is read as adds, results[1] as deletes and results[2] as updates, which is a
         // different order from the input's adds, updates, deletes.
         FeatureEditResult[][] results = task.applyEdits();
         String tableName = this.table.getTableName();
         int addIndex = 0;
         Iterator addIterator = this.addedFeatures.iterator();

         while(addIterator.hasNext()) {
            Long localId = (Long)((Feature)addIterator.next()).getAttributeValue(this.table.getObjectIdField());
            // Add results match addedFeatures by position, so the two must have the same length
            // and order. The local id goes to succeededIds and the service's id to serverIds, at
            // the same index.
            if(results[0][addIndex].isSuccess()) {
               succeededIds.add(localId);
               serverIds.add(Long.valueOf(results[0][addIndex].getObjectId()));
            } else {
               failedIds.add(localId);
               errors.add(new GeodatabaseEditError(localId.longValue(), (String)null, GeodatabaseEditError$EditOperation.ADD, results[0][addIndex].getError(), this.table.layerIndex, tableName));
            }

            ++addIndex;
         }

         FeatureEditResult[] editResults = results[1];
         int count = editResults.length;

         int i;
         FeatureEditResult editResult;
         for(i = 0; i < count; ++i) {
            editResult = editResults[i];
            if(!editResult.isSuccess()) {
               errors.add(new GeodatabaseEditError(editResult.getObjectId(), editResult.getGlobalId(), GeodatabaseEditError$EditOperation.DELETE, editResult.getError(), this.table.layerIndex, tableName));
               failedIds.add(Long.valueOf(editResult.getObjectId()));
            } else {
               // For deletes and updates, the same id goes into both lists so that succeededIds
               // and serverIds stay paired by index.
               succeededIds.add(Long.valueOf(editResult.getObjectId()));
               serverIds.add(Long.valueOf(editResult.getObjectId()));
            }
         }

         editResults = results[2];
         count = editResults.length;

         for(i = 0; i < count; ++i) {
            editResult = editResults[i];
            if(!editResult.isSuccess()) {
               errors.add(new GeodatabaseEditError(editResult.getObjectId(), editResult.getGlobalId(), GeodatabaseEditError$EditOperation.UPDATE, editResult.getError(), this.table.layerIndex, tableName));
               failedIds.add(Long.valueOf(editResult.getObjectId()));
            } else {
               succeededIds.add(Long.valueOf(editResult.getObjectId()));
               serverIds.add(Long.valueOf(editResult.getObjectId()));
            }
         }
      } catch (InterruptedException e) {
         // failedIds is rebuilt by access$1700 from the ids that already succeeded before the
         // interrupt.
         failedIds = GeodatabaseFeatureServiceTable.access$1700(this.table, succeededIds, this.addedFeatures, this.updatedFeatures, this.deletedFeatures);
         Thread.currentThread().interrupt();
         return errors;
      } catch (Exception e) {
         failedIds = GeodatabaseFeatureServiceTable.access$1700(this.table, succeededIds, this.addedFeatures, this.updatedFeatures, this.deletedFeatures);
         if(this.listener != null) {
            this.listener.onError(e);
         }

         return errors;
      } finally {
         // Runs on every path, including the early interrupt return, so access$2200 and
         // onCallback(errors) happen exactly once per call.
         GeodatabaseFeatureServiceTable.access$2200(this.table, this.editId, succeededIds, serverIds, failedIds);
         if(this.listener != null) {
            this.listener.onCallback(errors);
         }

      }

      return errors;
   }

   @Override
   public Object call() {
      return this.applyEdits();
   }
}

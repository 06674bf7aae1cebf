package com.esri.core.geodatabase;

import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.query.QueryParameters;

import java.util.concurrent.Callable;

class ShapefileFeatureTable$2 implements Callable {
    final ShapefileFeatureTable table;
    final QueryParameters parameters;
    final CallbackListener listener;
    
    ShapefileFeatureTable$2(ShapefileFeatureTable table, QueryParameters parameters, CallbackListener listener) {
        this.table = table;
        this.parameters = parameters;
        this.listener = listener;
        
    }
    
    /**
     * Returns the raw ids only. With no listener, errors are rethrown wrapped. With a listener,
     * onError is followed by onCallback(null) from the finally block.
     */
    public long[] execute() {
        long[] ids = null;
        try {
            ids = LocalGDBUtil.nativeQueryIdsTableIdx(table.getHandle(), 0, parameters.toJSON());
        } catch (Exception e) {
            if (listener == null) {
                throw new RuntimeException(e);
            }
            listener.onError(e);
        } finally {
            if (listener != null) listener.onCallback(ids);
        }
        return ids;
    }
    
    public Object call() {
        return execute();
    }
}

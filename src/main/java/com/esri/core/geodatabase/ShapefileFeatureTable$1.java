package com.esri.core.geodatabase;

import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.query.QueryParameters;

import java.util.concurrent.Callable;

class ShapefileFeatureTable$1 implements Callable {
    final ShapefileFeatureTable table;
    final QueryParameters parameters;
    final CallbackListener listener;
    
    ShapefileFeatureTable$1(ShapefileFeatureTable table, QueryParameters parameters, CallbackListener listener) {
        this.table = table;
        this.parameters = parameters;
        this.listener = listener;
        
    }
    
    /**
     * Runs a statistics query when out statistics are present and non-empty, and an id query
     * otherwise. Both paths report to the listener themselves.
     */
    public FeatureResult execute() {
        if (parameters.getOutStatistics() != null && parameters.getOutStatistics().length > 0) return table.queryStatistics(parameters, listener);
        return table.queryIdsResult(parameters, listener);
    }
    
    public Object call() {
        return execute();
    }
}

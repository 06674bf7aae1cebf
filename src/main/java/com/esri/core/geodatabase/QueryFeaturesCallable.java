/*
 * Task that queryFeatures submits to the shared pool. It routes to the table's statistics query
 * when output statistics are requested, and to its id query otherwise. Error handling and listener
 * calls are left to those table methods.
 */
package com.esri.core.geodatabase;

import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.query.QueryParameters;

import java.util.concurrent.Callable;

class QueryFeaturesCallable implements Callable {

	final GeopackageFeatureTable table;

	final QueryParameters params;

	final CallbackListener cb;

	QueryFeaturesCallable(GeopackageFeatureTable tbl, QueryParameters qp,
			CallbackListener l) {
		table = tbl;
		params = qp;
		cb = l;
	}

	public FeatureResult executeQuery() {

		// A non-null but empty statistics array is treated the same as no statistics.
		if (params.getOutStatistics() != null
				&& params.getOutStatistics().length > 0)
			return table.queryStatistics(params, cb);

		return table.queryIdsResult(params, cb);

	}

	@Override
	public Object call() {
		return executeQuery();
	}

}

/*
 * Task that queryIds submits to the shared pool; it returns the raw matching ids as a long array
 * instead of a FeatureResult.
 */
package com.esri.core.geodatabase;

import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.query.QueryParameters;

import java.util.concurrent.Callable;

class QueryIdsCallable implements Callable {

	final GeopackageFeatureTable table;

	final QueryParameters params;

	final CallbackListener cb;

	QueryIdsCallable(GeopackageFeatureTable tbl, QueryParameters qp,
			CallbackListener l) {
		table = tbl;
		params = qp;
		cb = l;
	}

	/**
	 * Without a listener a native failure is rethrown wrapped in a RuntimeException. With a
	 * listener, onError is called, and onCallback(null) still follows from the finally block,
	 * after which the method returns null.
	 */
	public long[] executeIdsQuery() {
		long[] result = null;
		try {
			result = LocalGDBUtil.nativeQueryIdsTableIdx(table.getHandle(),
					table.tableIndex, params.toJSON());

		} catch (Exception exc) {
			if (cb == null)
				throw new RuntimeException(exc);

			cb.onError(exc);
		} finally {

			if (cb != null)
				cb.onCallback(result);
		}
		return result;
	}

	@Override
	public Object call() {
		return executeIdsQuery();
	}

}

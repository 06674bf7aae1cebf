package com.esri.core.tasks.tilecache;

/**
 * Receives the state of a tile cache job each time it is polled.
 */
public interface ExportTileCacheStatusCallback<T> {

	public void statusUpdated(T status);
}

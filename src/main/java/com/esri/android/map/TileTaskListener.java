/*
 * Passes one tile task's outcome to its TileCallback, first removing the task's key from the
 * layer's pending map so the tile can be requested again.
 */
package com.esri.android.map;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.map.CallbackListener;

class TileTaskListener implements TaskListener {
	final TiledServiceLayer layer;
	private final String key;
	private final CallbackListener callback;

	public TileTaskListener(TiledServiceLayer layer, String key, CallbackListener callbackListener) {
		this.layer = layer;
		this.key = key;
		this.callback = callbackListener;
	}
	
	@Override
	public void onCompletion(short state, Object result) {
		layer.pending.remove(key);
		
		// Keys begin with the URL hash taken at request time. If the layer's hash has changed
		// since, the result is dropped.
		if (!key.startsWith(String.valueOf(layer.getUrlHashCode())))
			return;
		
		if (state == 1) {
			callback.onCallback(result);
		} else {
			callback.onError(null);
		}
	}

	@Override
	public void onError(Throwable e) {
		layer.pending.remove(key);
		callback.onError(e);
	}
}

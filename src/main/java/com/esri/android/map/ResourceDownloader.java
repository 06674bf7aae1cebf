/*
 * Fetches the bytes at one URL on a pool thread and hands them to the target map with setResource.
 * Any exception during the fetch or the hand-off is reported to the map through
 * reportResourceError for that URL instead.
 */
package com.esri.android.map;

import com.esri.core.internal.io.handler.RequestHandler;

import java.util.Map;

class ResourceDownloader implements Runnable {
	final MapSurface surface;
	private MapSurface target;
	private String url;

	public ResourceDownloader(final MapSurface surface, final MapSurface target, final String url) {
		this.surface = surface;
		this.target = target;
		this.url = url;
	}

	@Override
	public void run() {
		try {
			byte[] bytes = RequestHandler.getBytes(url, (Map) null);
			target.setResource(url, bytes);
		} catch (final Exception e) {
			target.reportResourceError(url);
		}
	}
}

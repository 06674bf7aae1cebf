/*
 * Takes the raw bytes of one fetched tile, optionally runs them through the layer's image filter,
 * and stores them in the layer under the tile's level, row and column. Any failure except
 * out-of-memory stores an empty tile. Out-of-memory asks for the tile again instead, unless the
 * thread has been interrupted.
 */
package com.esri.android.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.esri.core.io.EsriServiceException;
import com.esri.core.map.CallbackListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

class TileCallback implements CallbackListener {
	final TiledServiceLayer layer;
	private int urlHashCode;
	private final int level;
	private final int column;
	private final int row;

	public TileCallback(TiledServiceLayer layer, int urlHashCode, int level, int row, int column) {
		this.layer = layer;
		this.urlHashCode = urlHashCode;
		this.level = level;
		this.column = column;
		this.row = row;
	}

	@Override
	public void onCallback(Object result) {
		// An interrupted worker drops the result without storing anything.
		if (!Thread.currentThread().isInterrupted()) {
			try {
				byte[] data = (byte[]) result;
				if (layer.tileImageFilter != null) {
					// The tile is decoded as a mutable ARGB_8888 bitmap so the filter can change
					// it. The filtered image is then encoded again as PNG at quality 100 before it
					// is stored.
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inPreferredConfig = Bitmap.Config.ARGB_8888;
					o.inMutable = true;

					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o);
					bitmap = layer.tileImageFilter.applyFilter(bitmap);
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
					data = ostream.toByteArray();
					try {
						ostream.close();
					} catch (IOException e) {
					}
				}
				layer.storeTile(this.level, this.row, this.column, data);
			} catch (OutOfMemoryError e) {
				// Decoding or filtering can run out of memory; the tile is then requested again
				// rather than stored as empty.
				retryTileRequest();
			}
		}
	}

	private void retryTileRequest() {
		if (!Thread.currentThread().isInterrupted()) {
			// This goes back through requestTile. TileTaskListener has already removed this tile's
			// pending key before the callback runs, so the new request is not skipped as a
			// duplicate.
			layer.requestTile(this.level, this.row, this.column);
		}
	}

	@Override
	public void onError(Throwable err) {
		// Interrupted fetches store an empty tile without logging.
		if ((err instanceof InterruptedException) || (err instanceof InterruptedIOException)) {
			layer.storeTile(this.level, this.row, this.column, new byte[0]);
		} else {
			if (err instanceof EsriServiceException) {
				layer.storeTile(this.level, this.row, this.column, new byte[0]);
				Log.w("ArcGIS.TileCache",
						new StringBuilder().append("EsriServiceException:").append(this.level).append(",")
								.append(this.row).append(",").append(this.column).append(":")
								.append(err.getMessage()).append(" Response Code=:")
								.append(((EsriServiceException) err).getCode()).toString());
			} else if ((err instanceof OutOfMemoryError)) {
				Log.e("ArcGIS.TileCache", new StringBuilder().append("XXX out of memory:").append(this.level)
						.append(",").append(this.row).append(",").append(this.column).toString(), err);
				retryTileRequest();
			} else {
				layer.storeTile(this.level, this.row, this.column, new byte[0]);
				Log.e("ArcGIS.TileCache",
						new StringBuilder().append("Exception occur:").append(this.level).append(",")
								.append(this.row).append(",").append(this.column).toString(), err);
			}
		}
	}
}

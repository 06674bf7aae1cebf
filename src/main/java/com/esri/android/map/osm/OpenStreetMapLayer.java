package com.esri.android.map.osm;

import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.RequestHandler;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

/**
 * An {@link com.esri.android.map.osm.OpenStreetMapLayer} inherits from the
 * {@link TiledServiceLayer} in the ArcGIS Runtime SDK for Android. It provides
 * the functions to handle and display OSM raster tiles as part of your
 * {@link MapView}.
 *
 */
public class OpenStreetMapLayer extends TiledServiceLayer {

	// XMIN, YMAX of the tile system
	public static final double XMIN = -2.003750834278E07;

	public static final double YMAX = 2.003750834278E07;

	// XMAX, YMIN of the tile system
	public static final double XMAX = 2.003750834278E07;

	public static final double YMIN = -2.003750834278E07;

	// default tile size is 256

	private final static int TILE_WIDTH = 256;

	private final static int TILE_HEIGHT = 256;

	private final static double[] RESOLUTIONS = { 156543.0339279998,

	78271.5169639999, 39135.7584820001, 19567.8792409999, 9783.93962049996,

	4891.96981024998, 2445.98490512499, 1222.99245256249, 611.49622628138,

	305.748113140558, 152.874056570411, 76.4370282850732,

	38.2185141425366, 19.1092570712683, 9.55462853563415,

	4.77731426794937, 2.38865713397468, 1.19432856685505,

	0.597164283559817, 0.298582141647617, 0.149291070823808,
            0.074645535411904, 0.037322767705952, 0.018661383985268};

	private final static double[] SCALES = { 5.91657527591555E8, 2.95828763795777E8,

	1.47914381897889E8, 7.3957190948944E7, 3.6978595474472E7, 1.8489297737236E7,

	9244648.868618, 4622324.434309, 2311162.217155, 1155581.108577,

	577790.554289, 288895.277144, 144447.638572, 72223.819286,

	36111.909643, 18055.954822, 9027.977411, 4513.988705,

	2256.994353, 1128.497176, 564.248588,

	282.124294, 141.062147, 70.531074 };

	private static String[] DEFAULT_TILE_SERVER_URLS = new String[]{
		"http://a.tile.openstreetmap.org", "http://b.tile.openstreetmap.org",
		"http://c.tile.openstreetmap.org"

	};

	private int minZoom;

	private int maxZoom;

	private String[] tileServerURLs;

	private int serverIndex = 0;

	private static String ATTRIBUTION = "<a href=\"http://www.openstreetmap.org/\">Map tiles from OpenStreetMap</a>";

	private String attributionText;

	/**
	 * Constructs a layer using the default OSM tile server URL and the tile
	 * resources have a minimum zoom level of 0 and a maximum zoom level of 18.
	 * The layer is initialized asynchronously.
	 */
	public OpenStreetMapLayer() {
		this(true);
	}

	/**
	 * Constructs a layer using the default OSM tile server URL and the tile
	 * resources have a minimum zoom level of 0 and a maximum zoom level of 18.
	 * 
	 * @param isAsyncLoad
	 *            - whether the layer is initialized asynchronously.
	 */
	public OpenStreetMapLayer(boolean isAsyncLoad) {
		this(DEFAULT_TILE_SERVER_URLS, 0, 18, ATTRIBUTION, isAsyncLoad);
	}

	/**
	 * Constructs a layer using the specified OSM tile server URL.
	 * 
	 * @param serverUrls
	 *            - tile server urls.
	 * @param minZoom
	 *            - the minimum zoom level
	 * @param maxZoom
	 *            - the maximum zoom level
	 * @param attributionText
	 *            - the attribution text string
	 * @param isAsyncLoad
	 *            - whether the layer is initialized asynchronously.
	 */
	public OpenStreetMapLayer(String[] serverUrls, int minZoom, int maxZoom,
			String attributionText, boolean isAsyncLoad) {
		// The base constructor runs first, so the fields set in configure are still unset until it
		// returns.
		super(isAsyncLoad);
		configure(serverUrls, minZoom, maxZoom, attributionText, isAsyncLoad);
	}

	/**
	 * Validates the arguments, copies the URLs and, in async mode, queues initLayer on the service
	 * executor. In sync mode it does not call initLayer.
	 */
	private void configure(String[] serverUrls, int minZoom, int maxZoom,
			String attributionText, boolean isAsyncLoad) {

		if (serverUrls == null || serverUrls.length == 0) {
			throw new IllegalArgumentException(
					"Tile server URLs cannot be null or empty");
		}

		// RESOLUTIONS and SCALES hold 24 levels, so maxZoom may be at most 24.
		if (minZoom < 0 || minZoom > maxZoom || maxZoom > RESOLUTIONS.length) {
			throw new IllegalArgumentException(
					"minimum or maximum zoom levels are not set correctly");
		}

		// The layer keeps its own copy, so changes to the caller's array afterwards do not affect
		// requests. setKey rewrites only this copy.
		tileServerURLs = new String[serverUrls.length];
		System.arraycopy(serverUrls, 0, tileServerURLs, 0, serverUrls.length);

		this.minZoom = minZoom;
		this.maxZoom = maxZoom;

		this.attributionText = attributionText;
		serverIndex = 0;
		if (isAsyncLoad) {
			try {
				// initLayer then runs on an executor thread, not the caller's.
				getServiceExecutor().submit(new Runnable() {
					// Runs initLayer on the executor thread for asynchronous loading.
					@Override
					public void run() {
						initLayer();
					}
				});

			} catch (RejectedExecutionException e) {
				// A rejected task is only logged. The layer stays uninitialised and no status
				// change is raised.
				Log.e("ArcGIS", "initialization of the layer failed.", e);
			}
		}
	}

	/**
	 * Returns the attribution text.
	 * 
	 * @return
	 */
	public String getAttributionText() {
		return attributionText;
	}

	/**
	 * Returns the maximum zoom level for the layer.
	 * 
	 * @return
	 */
	public int getMaxZoomLevel() {
		return maxZoom;
	}

	/**
	 * Returns the minimum zoom level for the layer.
	 * 
	 * @return
	 */
	public int getMinZoomLevel() {
		return minZoom;
	}

	/**
	 * Returns bitmap bytes that will be presented as a tile for the specified
	 * zoom level, row and column.
	 * 
	 * @param zoomLevel
	 *            Zoom level of the requested tile
	 * @param column
	 *            Column number of the requested tile
	 * @param row
	 *            Row number of the requested tile
	 */
	@Override
	public byte[] getTile(int zoomLevel, int column, int row) {
		// Tiles outside the configured zoom range come back as an empty array, not null, and no
		// request is made.
		if (zoomLevel < minZoom || zoomLevel > maxZoom) {
			return new byte[0];
		} else {
			String serverUrl;
			synchronized (this) {
				serverUrl = tileServerURLs[serverIndex++];

				// Wraps the index back to 0 after the last server, so the index stays within the
				// array.
				serverIndex = serverIndex < tileServerURLs.length ? serverIndex : 0;
			}
			String url = serverUrl + "/" + zoomLevel + "/"
					+ column + "/" + row + ".png";

			return RequestHandler.getBytes(url, null);
		}
	}

	/**
	 * Returns the tile server URL.
	 * 
	 * @return
	 */
	public String[] getTileServerURLs() {
		// Returns the internal array itself, so writes to it change the URLs used by later tile
		// requests.
		return tileServerURLs;
	}

	@Override
	public void initLayer() {
		// A native handle is created only once. If it is still 0 afterwards, the layer is put into
		// an error status instead.
		if (getID() == 0) {
			this.nativeHandle = create();
		}

		if (getID() == 0) {
			changeStatus(OnStatusChangedListener.STATUS.fromInt(-1000));
			Log.e("ArcGIS", "name =" + this.getName());
		}

		else {
			try {
				// set the service info for the layer and initialize it.

				int levels = Math.min(this.maxZoom + 1, RESOLUTIONS.length);
				double[] res = new double[levels];
				double[] scales = new double[levels];

				// Each resolution is half the one before it, and SCALES follows the same halving.
				// The two arrays are truncated to the same length so that levels line up.
				System.arraycopy(RESOLUTIONS, 0, res, 0, levels);
				System.arraycopy(SCALES, 0, scales, 0, levels);

				setDefaultSpatialReference(SpatialReference.create(102100));

				// The extent is a square. Tiles are counted from its top-left corner (XMIN, YMAX),
				// which is the origin passed to TileInfo below.
				setFullExtent(new Envelope(XMIN, YMIN, XMAX, YMAX));

				// The 96 is the DPI that the scales are paired with. Tiles are 256 by 256 pixels.
				TiledServiceLayer.TileInfo tileInfo = new TiledServiceLayer.TileInfo(new Point(XMIN, YMAX), scales,
						res, scales.length, 96, TILE_WIDTH, TILE_HEIGHT);
				setTileInfo(tileInfo);

				super.initLayer();

			}

			catch (Exception e) {
				// Any failure while setting up the tiling scheme becomes an error status and a log
				// entry instead of propagating.
				changeStatus(OnStatusChangedListener.STATUS.fromInt(-1007));
				Log.e("ArcGIS", "OSM map name =" + this.getName(), e);
			}

		}
	}

	/**
	 * Sets the API key used for the layer's service requests, if required.
	 */
	public void setKey(String key) {
		// update the tile server URLs if needed
		if (key != null && tileServerURLs != null) {
			ArrayList<String> urls = new ArrayList<String>(
					tileServerURLs.length);

			// Every literal "{KEY}" in each URL is replaced. After the first call no placeholder
			// remains, so later calls change nothing. A null key leaves the URLs untouched.
			for (String url : tileServerURLs) {
				urls.add(url.replaceAll("\\{KEY\\}", key));
			}
			tileServerURLs = urls.toArray(new String[]{});
		}
	}
}

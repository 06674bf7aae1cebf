package com.esri.android.map.ogc;

import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.TiledServiceLayer.TileInfo;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.geometry.Unit.UnitType;
import com.esri.core.internal.tasks.wms.BoundingBox;
import com.esri.core.internal.tasks.ogc.tile.TileRequest;
import com.esri.core.internal.tasks.ogc.tile.TileRequestParameters;
import com.esri.core.internal.util.TextUtil;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.ogc.ResourceUrlInfo;
import com.esri.core.ogc.wmts.WMTSLayerInfo;
import com.esri.core.ogc.wmts.WMTSServiceInfo;
import com.esri.core.ogc.wmts.WMTSServiceMode;
import com.esri.core.ogc.wmts.WMTSStyle;
import com.esri.core.ogc.wmts.WMTSTileMatrix;
import com.esri.core.ogc.wmts.WMTSTileMatrixLimits;
import com.esri.core.ogc.wmts.WMTSTileMatrixSet;
import com.esri.core.ogc.wmts.WMTSTileMatrixSetLink;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * A WMTS layer is used to access a layer in a WMTS service.
 */
public class WMTSLayer extends TiledServiceLayer {

	/**
	 * Together with DPI_SCALE this turns a scale denominator into map units per pixel.
	 */
	private static final double INCHES_PER_METER = 39.37;
	/**
	 * Equals 1 / (INCHES_PER_METER × 0.00028), so one pixel is taken as 0.28 mm on screen.
	 */
	private static final double DPI_SCALE = 90.71446714322002;
	private static final double METERS_PER_DEGREE = 111319.491;

	/**
	 * Cached by computeExtent and kept for the layer's lifetime; later calls ignore their
	 * arguments.
	 */
	private Envelope fullExtent2;
	private WMTSServiceInfo serviceInfo;
	private String tileMatrixSetId;
	private WMTSTileMatrixSet tileMatrixSet;
	private WMTSTileMatrixSetLink tileMatrixSetLink;
	private WMTSLayerInfo layerInfo;
	private WMTSServiceMode serviceMode = WMTSServiceMode.REST;
	private SpatialReference spatialReference;
	private String layerId;
	private String style;
	private String format;
	private String templateUrl;
	private boolean useTemplate;

	/**
	 * Creates a WMTS layer using a valid WMTS layer information and spatial
	 * reference. The spatial reference specifies the tiling scheme to use for
	 * this layer. If null, the tile matrix set set by setTileMatrixSet or the
	 * first tile matrix set of the layer is used.
	 * 
	 * @param layerInfo
	 *            WMTS layer information
	 * @param spatialReference
	 *            Spatial reference
	 */
	public WMTSLayer(final WMTSLayerInfo layerInfo,
			final SpatialReference spatialReference) {
		super(false);
		if (layerInfo == null) {
			throw new IllegalArgumentException(
					"Parameter layerInfo must not be null");
		}

		this.layerInfo = layerInfo;
		this.spatialReference = spatialReference;
		setUrl(layerInfo.getServiceInfo().getServiceUrl());
	}

	/**
	 * Creates a WMTS layer using given WMTS layer information and template
	 * url. The template url is instantiated to create a qualified tile url at
	 * runtime in REST service mode. Neither layerInfo nor spatialReference may
	 * be null.
	 * 
	 * @param layerInfo
	 *            WMTS layer information
	 * @param spatialReference
	 *            Spatial reference of the layer
	 * @param templateUrl
	 *            Tile url template of the layer
	 */
	public WMTSLayer(final WMTSLayerInfo layerInfo,
			final SpatialReference spatialReference, final String templateUrl) {
		// Only this constructor sets useTemplate; it does not call setUrl, so getUrl stays unset
		// unless set elsewhere.
		super(true);
		if (layerInfo == null) {
			throw new IllegalArgumentException(
					"Parameter layerInfo must not be null");
		}
		if (spatialReference == null) {
			throw new IllegalArgumentException(
					"Parameter spatialReference must not be null");
		}
		this.layerInfo = layerInfo;
		this.spatialReference = spatialReference;
		this.templateUrl = templateUrl;
		this.useTemplate = true;
	}

	/**
	 * Creates a WMTS layer using a given GetCapabilities URL.
	 * 
	 * @param url
	 *            The GetCapabilities URL of the WMTS layer.
	 */
	public WMTSLayer(final String url) {
		this(url, null, true);
	}

	/**
	 * Creates a WMTS layer using a given getCapabilities URL and user
	 * credentials.
	 * 
	 * @param url
	 *            The GetCapabilities URL of the WMTS layer.
	 * @param userCredentials
	 *            Username/password credentials.
	 */
	public WMTSLayer(final String url, UserCredentials userCredentials) {
		this(url, userCredentials, true);
	}

	/**
	 * Create a WMTS layer using a given getCapabilities URL.
	 * 
	 * @param url
	 *            The GetCapabilities URL of the WMTS layer.
	 * @param userCredentials
	 *            Username/password credentials.
	 * @param completeSetup
	 *            Boolean indicating whether the WMTS layer needs to be
	 *            completely setup before usage.
	 */
	public WMTSLayer(final String url, UserCredentials userCredentials,
			final boolean completeSetup) {
		// With completeSetup false nothing is fetched; the caller must later run layerInitialise
		// or initLayer.
		super(url);
		this.credentials = userCredentials;
		if (completeSetup) {
			layerInitialise();
		}
	}

	/**
	 * Example for a metre-based CRS: the divisor is 39.37 × 90.714 ≈ 3571.43, so scale 559082264
	 * gives about 156543 units per pixel. A null CRS gives NaN.
	 */
	private static double toResolution(final double scale,
			final SpatialReference sr) {
		return scale / getUnitScale(sr, 1.0, DPI_SCALE);
	}

	/**
	 * Returns map units converted to "pixels at dpi". It returns NaN when sr is null or its unit
	 * is neither angular nor linear, and the NaN then spreads into every resolution and any
	 * derived extent.
	 */
	private static double getUnitScale(final SpatialReference sr,
			final double mapUnits, final double dpi) {
		if (sr != null) {
			Unit unit = sr.getUnit();
			UnitType unitType = unit.getUnitType();
			if (unitType == UnitType.ANGULAR || unitType == UnitType.LINEAR) {
				// Default: meters per degree at the equator.
				double meters = METERS_PER_DEGREE;
				if (unitType == UnitType.ANGULAR) {
					meters = Unit.convertUnits(1.0, unit,
							Unit.create(9102)) * METERS_PER_DEGREE;
				} else if (unitType == UnitType.LINEAR) {
					meters = ((LinearUnit) unit).convertToMeters(1.0);
				}
				return mapUnits * meters * INCHES_PER_METER * dpi;
			}
		}
		return Double.NaN;
	}

	private Envelope computeExtent(WMTSLayerInfo layerInfo,
			WMTSTileMatrixSet matrixSet, SpatialReference spatialReference) {
		// Precedence: a capabilities bounding box for the set's CRS WKID, then the set's own
		// extent, then an extent derived from level 0.
		if (fullExtent2 == null) {
			fullExtent2 = new Envelope();
			// use BoundingBox from the capabilities
			BoundingBox wgs84BoundingBox = layerInfo.getExtentByWkid(matrixSet
					.getSupportedCRS().getID());
			if (wgs84BoundingBox != null) {
				fullExtent2 = wgs84BoundingBox.toEnvelope();
			} else { // fall back to the extent of the tile matrix set
				fullExtent2 = matrixSet.getExtent();
			}
			// without an extent, calculate the bounding box based on the top
			// level TileMatrix
			if (fullExtent2 == null || fullExtent2.isEmpty()) {
				// An empty matrix list throws here. initLayer catches it and reports status -1000.
				WMTSTileMatrix zeroLevelTilemartix = matrixSet
						.getTileMatrices().get(0);
				double resolution = toResolution(
						zeroLevelTilemartix.getScaleDenominator(),
						spatialReference);
				Point tileOrigin = zeroLevelTilemartix.getTopLeftCorner();
				double xMin = tileOrigin.getX();
				double yMax = tileOrigin.getY();
				// Example: a 1×1 matrix of 256-pixel tiles at 156543 units per pixel spans about
				// 40075000 units.
				double xMax = xMin
						+ zeroLevelTilemartix.getTileWidth()
						* zeroLevelTilemartix.getMatrixWidth() * resolution;
				double yMin = yMax
						- zeroLevelTilemartix.getTileHeight()
						* zeroLevelTilemartix.getMatrixHeight() * resolution;
				fullExtent2 = new Envelope(xMin, yMin, xMax, yMax);
			}
		}
		return fullExtent2;
	}

	/**
	 * Check the defined format or use the first one in the list if there is
	 * no format specified
	 * 
	 * @param layerInfo
	 *            The wmts layer info for which the format is being resolved
	 */
	private void resolveFormat(WMTSLayerInfo layerInfo) {
		// An empty format list makes get(0) throw.
		if (TextUtil.isEmpty(format)) {
			format = layerInfo.getFormats().get(0);
		} else {
			if (!layerInfo.getFormats().contains(format)) {
				throw new IllegalStateException("Requested format " + format
						+ " is unsupported");
			}
		}
		ResourceUrlInfo resourceUrl = this.layerInfo.getResourceUrlByTypeAndFormat("tile", format);
		// Without a tile resource URL for this format, the template passed to the constructor, if
		// any, is kept.
		if(resourceUrl != null)templateUrl = resourceUrl.getTemplate();

	}

	/**
	 * Check if we support given WMTS tile matric set. All levels of WMTS
	 * tileMatrices are assumed to share the top left corner and the tile
	 * size. In case we get some that is not we throw an exception.
	 */
	private void validateTileMatrices(WMTSTileMatrixSet tileMatrixSet) {
		// updateTileInfo builds one TileInfo from level 0's origin and tile size, so every level
		// must match it. An empty, null or single-level list always passes.
		List<WMTSTileMatrix> tileMatrixList = tileMatrixSet.getTileMatrices();
		int tileMatrixCount = tileMatrixList == null ? 0 : tileMatrixList
				.size();
		if (tileMatrixCount > 1) {
			WMTSTileMatrix firstTileMatrix = tileMatrixList.get(0);
			for (int i = 1; i < tileMatrixCount; i++) {
				WMTSTileMatrix currentTileMatrix = tileMatrixList.get(i);
				if (!(firstTileMatrix.getTopLeftCorner()
						.equals(currentTileMatrix.getTopLeftCorner())
						&& firstTileMatrix.getTileHeight() == currentTileMatrix
								.getTileHeight() && firstTileMatrix
						.getTileWidth() == currentTileMatrix.getTileWidth())) {
					throw new IllegalStateException(
							"Unsupported WMTS tile matrix");
				}
			}
		}
	}

	private boolean isTileInLimits(final String identifier, final int col,
			final int row) {
		// Needs tileMatrixSetLink, which only resolveTileMatrixSet assigns. Bounds are inclusive,
		// and a level with no limits accepts every tile.
		WMTSTileMatrixLimits limits = tileMatrixSetLink
				.getTileMatrixLimitsById(identifier);
		if (limits != null) {
			return (col >= limits.getMinTileCol() && col <= limits
					.getMaxTileCol())
					&& (row >= limits.getMinTileRow() && row <= limits
							.getMaxTileRow());
		}
		return true;
	}

	private void resolveStyle(WMTSLayerInfo layerInfo) {
		// Without a requested style or a default style, style stays empty and is sent as such.
		if (TextUtil.isEmpty(style)) {
			WMTSStyle defStyle = layerInfo.getDefaultStyle();
			if (defStyle != null) {
				style = defStyle.getIdentifier();
			}
		} else if (!layerInfo.getStyleIds().contains(style)) {
			throw new IllegalStateException("Requested style " + style
					+ " is invalid");
		}
	}

	private WMTSLayerInfo createHandler() {
		// An existing layerInfo always wins. Otherwise layerId selects the layer, else the first
		// listed layer is used; a service with no layers throws.
		if (layerInfo == null && serviceInfo != null) {
			if (layerId != null) {
				layerInfo = serviceInfo.getLayerInfo(layerId);
				if (layerInfo == null) {
					throw new IllegalStateException("Requested layer "
							+ layerId + " is invalid");
				}
			} else {
				// Get first layer.
				layerInfo = serviceInfo.getLayerInfos().get(0);
			}

		}
		if (layerInfo == null) {
			throw new IllegalStateException(
					"Unable to get layer information");
		}
		return layerInfo;
	}

	private WMTSServiceInfo resolveServiceInfo() throws IOException,
			ParserConfigurationException, SAXException {
		// Fetched at most once. A layer built from WMTSLayerInfo reuses that info's service and
		// makes no request.
		if (serviceInfo == null) {
			// If layerInfo given during initialisation use its service info
			// directly
			if (layerInfo != null) {
				serviceInfo = layerInfo.getServiceInfo();
			} else {
				serviceInfo = WMTSServiceInfo.fetch(getUrl(), getCredentials(),
						serviceMode);
			}
		}
		return serviceInfo;
	}

	private WMTSTileMatrixSet resolveTileMatrixSet() {
		// Cached until setTileMatrixSet clears it. Precedence is spatial reference, then
		// tileMatrixSetId, then the first link.
		if (tileMatrixSet == null) {
			WMTSLayerInfo currentWMTSLayerInfo = createHandler();
			// Reads serviceInfo as already set, so resolveServiceInfo must have run first.
			WMTSServiceInfo wmtsService = getWmtsServiceInfo();
			WMTSTileMatrixSetLink tempTileMatrixSetLink = null;
			if (spatialReference != null) {
				// Try to find a tile matrix for the specified spatial
				// reference, throw exception if not found
				for (WMTSTileMatrixSetLink tmsLink : currentWMTSLayerInfo
						.getTileMatrixSetLinks()) {
					WMTSTileMatrixSet temp = wmtsService
							.getTileMatrixSet(tmsLink
									.getTileMatrixSetIdentifier());
					if (temp != null
							&& spatialReference
									.equals(temp.getSupportedCRS())) {
						tempTileMatrixSetLink = tmsLink;
						break;
					}
				}
				if (tempTileMatrixSetLink == null) {
					throw new IllegalStateException("Given spatial reference: "
							+ spatialReference.getID() + ", is not supported");
				}
			} else if (tileMatrixSetId != null && !tileMatrixSetId.isEmpty()) {
				// An unknown id yields null and leaves tileMatrixSet unresolved.
				tempTileMatrixSetLink = currentWMTSLayerInfo
						.getTileMatrixSetLinkById(tileMatrixSetId);
			} else {
				tempTileMatrixSetLink = currentWMTSLayerInfo
						.getTileMatrixSetLinks().get(0);
			}
			if (tempTileMatrixSetLink != null) {
				tileMatrixSet = wmtsService.getTileMatrixSet(tempTileMatrixSetLink
						.getTileMatrixSetIdentifier());
				validateTileMatrices(tileMatrixSet);
				tileMatrixSetLink = tempTileMatrixSetLink;
			}

		}
		return tileMatrixSet;
	}

	private void updateTileInfo() {
		WMTSTileMatrixSet tileMatrixSet = resolveTileMatrixSet();
		if (tileMatrixSet != null) {
			List<WMTSTileMatrix> tileMatrixList = tileMatrixSet
					.getTileMatrices();
			if (tileMatrixList != null) {
				int size = tileMatrixList.size();
				double[] lodScales = new double[size];
				double[] lodResolutions = new double[size];
				int counter = 0;
				for (WMTSTileMatrix tileMatrix : tileMatrixList) {
					lodScales[counter] = tileMatrix.getScaleDenominator();
					// Uses the default spatial reference, so initLayer must set it before calling
					// this method.
					lodResolutions[counter] = toResolution(lodScales[counter],
							getDefaultSpatialReference());
					counter++;
				}
				// Level i of the TileInfo is list index i, the same index getTile uses.
				WMTSTileMatrix zeroLevelTilemartix = tileMatrixList.get(0);
				Point origin = zeroLevelTilemartix.getTopLeftCorner();
				setTileInfo(new TileInfo(origin, lodScales, lodResolutions,
						counter, 90, zeroLevelTilemartix.getTileWidth(),
						zeroLevelTilemartix.getTileHeight()));

			}
		}
	}

	/**
	 * Gets the format used for map images on the server.
	 * 
	 * @return A string containing the image type.
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * Gets the identifier of this layer.
	 * 
	 * @return A string representing the layer id.
	 */
	public String getLayerId() {
		// Resolution failures are swallowed, so this returns null when no layer can be determined.
		if (layerId == null || layerId.isEmpty()) {
			try {
				WMTSLayerInfo layerInfo = createHandler();
				if (layerInfo != null) {
					layerId = layerInfo.getIdentifier();
				}
			} catch (Exception e) {
			}
		}
		return layerId;
	}

	@Override
	public String getName() {
		String name =  super.getName();
		if(TextUtil.isEmpty(name)){
			try{
				WMTSLayerInfo layerInfo = createHandler();
				if(layerInfo != null){
					name = layerInfo.getTitle();
					// Stores the title so later calls skip the lookup.
					setName(name);
				}
			}catch(Exception e){
				
			}
		}
		return name;
	}

	public WMTSServiceMode getServiceMode() {
		return serviceMode;
	}

	/**
	 * Get the style of this layer.
	 * 
	 * @return A string representing a style.
	 */
	public String getStyle() {
		return style;
	}

	@Override
	public byte[] getTile(int level, int col, int row) {
		// level is used directly as an index into the matrix list, so the set must be resolved by
		// initLayer before tiles are requested.
		WMTSTileMatrix tileMatrix = tileMatrixSet.getTileMatrices()
				.get(level);
		String tileMatrixSetIdentifier = tileMatrix.getIdentifier();
		// Tiles outside the link's limits are not requested and yield null.
		if(isTileInLimits(tileMatrixSetIdentifier, col, row)){
			TileRequestParameters tileRequest = null;
			switch (serviceMode) {
			// KVP sends layer id and format. REST instead fills templateUrl, which in effect
			// carries the format chosen by resolveFormat.
			case KVP:
				tileRequest = new TileRequestParameters(
						layerInfo.getIdentifier(), style, format,
						tileMatrixSet.getIdentifier(), tileMatrixSetIdentifier,
						row, col);
				break;
			case REST:
				tileRequest = new TileRequestParameters(
						templateUrl, style,
						tileMatrixSet.getIdentifier(), tileMatrixSetIdentifier,
						row, col);
				tileRequest.setUseTemplate(useTemplate);
				break;

			default:
				break;
			}
			return new TileRequest(
					tileRequest, getUrl(), getCredentials()).execute();
		}
		return null;	}

	@Override
	public String getTitle() {
		String mTitle = super.getTitle();
		if (TextUtil.isEmpty(mTitle)) {
			if (serviceInfo != null) {
				mTitle = serviceInfo.getTitle();
			}
		}
		return mTitle;
	}
	
	public WMTSServiceInfo getWmtsServiceInfo(){
		return serviceInfo;
	}
	
	/**
	 * This method called asynchronously when layer is added to the map. This
	 * will initialize the layer.
	 */
	@Override
	public void initLayer() {
		// if the native layer does not exist yet, create it
		if (getID() == 0) {
			nativeHandle = create();
		}

		// if the native layer could not be created, report the failure
		if (getID() == 0) {
			// No native layer means no initialisation is possible.
			changeStatus(STATUS.fromInt(-1000));
            Log.e("ArcGIS", "url =" + getUrl());
			return;
		}

		try {
			// Order matters: the service info is needed by layer and matrix set resolution. The
			// default spatial reference is needed by updateTileInfo. super.initLayer runs last,
			// once extent and tile info exist.
			resolveServiceInfo();
			// Check if given stuff is supported otherwise throw exception
			WMTSLayerInfo layerInfo = createHandler();
			WMTSTileMatrixSet tileMatrixSet = resolveTileMatrixSet();
			resolveStyle(layerInfo);
			resolveFormat(layerInfo);
			SpatialReference sr = tileMatrixSet.getSupportedCRS();
			Envelope extent = computeExtent(layerInfo, tileMatrixSet, sr);
			setInitialExtent(extent);
			setFullExtent(extent);
			setDefaultSpatialReference(sr);
			// Update the tile info
			updateTileInfo();
			super.initLayer();
		} catch (Exception e) {
            Log.e("ArcGIS", "url =" + getUrl(), e);
			// Security failures report their own code; every other failure maps to -1000.
			if (e instanceof EsriSecurityException) {
				changeStatus(STATUS
						.fromInt(((EsriSecurityException) e).getCode()));
			} else {
				changeStatus(STATUS.fromInt(-1000));
			}
		}
	}

	// Initializes the layer asynchronously on the service executor.
	public void layerInitialise() {
		try {
			getServiceExecutor().submit(new Runnable() {
				@Override
				public void run() {
					initLayer();
				}
			});
		} catch (RejectedExecutionException re) { // Unable to start new task
			// If the executor refuses the task, initLayer never runs, so report the failure here.
			changeStatus(STATUS.fromInt(-1000));
		}
	}

	/**
	 * Sets the format to be used for map images fetched from the server.
	 * Optional, may be null.
	 * 
	 * @param format
	 *            A string indicating the image type.
	 */
	public void setFormat(String format) {
		this.format = format;
	}

	public void setLayerId(String layerId) {
		this.layerId = layerId;
	}


	public void setServiceMode(WMTSServiceMode serviceMode) {
		this.serviceMode = serviceMode;
	}

	/**
	 * Sets the style to be used for map images fetched from the server.
	 * 
	 * @param style
	 *            A string representing a style.
	 */
	public void setStyle(String style) {
		this.style = style;
	}

	/**
	 * Set tileMatrixSet identifier.
	 * 
	 * @param tileMatrixSetId
	 *            Identifier of tile matrix set
	 */
	public void setTileMatrixSet(final String tileMatrixSetId) {
		// Clears the cached set and link so the next resolve uses the new id. A non-null spatial
		// reference still takes precedence.
		this.tileMatrixSet = null;
		this.tileMatrixSetLink = null;
		this.tileMatrixSetId = tileMatrixSetId;
	}
}

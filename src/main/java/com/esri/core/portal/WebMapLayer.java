package com.esri.core.portal;

import com.esri.core.ags.TileInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.CredentialManager;
import com.esri.core.internal.tasks.ags.ServerInfoTask;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.value.ServerInfo;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.MosaicRule;
import com.esri.core.map.RasterFunction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

public class WebMapLayer {
	// Small cache of server info responses, keyed by the info URL.
	static final Map infoCache = new LinkedHashMap() {
		private static final long serialVersionUID = 1L;
		private static final int MAX_ENTRIES = 5;

		@Override
		protected final boolean removeEldestEntry(Map.Entry eldest) {
			return size() > MAX_ENTRIES;
		}
	};

	public enum Type {
		ARCGIS, OPEN_STREET_MAP, BING_MAPS_AERIAL, BING_MAPS_ROAD, BING_MAPS_AERIAL_WITH_LABELS, CSV, WMS, KML, FEATURE_COLLECTION, WMTS
	};

	public enum Mode {
		SNAPSHOT, ONDEMAND, SELECTION
	};

	protected WebMapLayer() {
	}

	protected WebMapLayer(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public boolean mIsBaseLayer;
	
	String title;
	String url;
	boolean visible = true;
	float opacity = 1.0f;
	Type layerType = Type.ARCGIS;
	Mode mode = Mode.ONDEMAND;
	List visibleLayerIds;
	List invisibleLegendLayerIds;
	List displayLevelList;
	RasterFunction renderingRule;
	MosaicRule mosaicRule;
	FeatureCollection featureCollection = null;
	double minScale = Double.NaN;
	double maxScale = Double.NaN;
	String layerDefinitionOverride = null;
	String capabilitiesOverride = null;
	ArrayList layerDefinitions = new ArrayList();
	WebMapPopupInfo webMapPopupInfo = null;
	List subLayers = null;
	boolean showLegend = true;

	String locationType = null;
	String latitudeFieldName = null;
	String longitudeFieldName = null;
	String columnDelimiter = null;

	List visibleFolders = null;
	TileInfo tileInfo;
	ImageServiceParameters.IMAGE_FORMAT imageFormat;
	ImageServiceParameters.RSP imageInterpolation;
	String imageNoDataPixelValue;
	ImageServiceParameters.NoDataInterpretation imageNoDataInterpretation;
	String mapUrl;
	String wmsVersion;
	String format;
	String copyright;
	List spatialRefs;
	List bandIds;
	String portalUrl = null;
	String layerKey;
	Envelope extent;
	List wmsVisibleLayers;
	String wmtsLayerId;
	String wmtsTileMatrixSetId;
	String wmtsTemplateUrl;
	String itemId;
	boolean reference;
	String serviceInfo = null;
	boolean serviceInfoLoaded = false;
	boolean disablePopup = false;

	int compressionQuality = -1;

	/**
	 * Finds the owning system URL from the server's info endpoint, or null if there is no URL, no
	 * "rest/" segment, or the request throws.
	 */
	private String loadServiceInfo() {
		String url = getUrl();

		if (url == null) {
			return null;
		}
		String info = "rest/";
		int infoIndex = url.lastIndexOf(info);

		ServerInfo defInfo = null;

		if (infoIndex > 0) {
			String infoUrl = url.substring(0, infoIndex + 5) + "info";
			try {
				ServerInfoTask getDefinition = null;
				// The request runs while the cache lock is held, so other threads wanting any info
				// URL wait for it. A request that throws leaves nothing in the cache, so the next
				// call retries it.
				synchronized (infoCache) {
					if (!infoCache.containsKey(infoUrl)) {
						getDefinition = new ServerInfoTask(infoUrl, null);
						defInfo = getDefinition.execute();
						infoCache.put(infoUrl, defInfo);
					} else {
						defInfo = (ServerInfo) infoCache.get(infoUrl);
					}
				}

			} catch (Exception ex) {
				return null;
			}
		}

		return defInfo != null ? defInfo.getOwningSystemUrl() : null;
	}

	protected static WebMapLayer fromJson(JsonParser jsonParser)
			throws PortalException {
		try {
			JsonToken token = jsonParser.getCurrentToken();
			// The caller must leave the parser on the layer's opening brace. Any other token
			// yields null without consuming input.
			if (token != JsonToken.START_OBJECT) {
				return null;
			}

			WebMapLayer layer = new WebMapLayer();
			List popups = new ArrayList();
			String popupUrl = null;		
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String name = jsonParser.getCurrentName();
				// Every branch below starts on the field's value token. Each branch must consume
				// the whole value so the loop's next token is the next field name.
				jsonParser.nextToken();
				if ("url".equals(name)) {
					layer.url = jsonParser.getText();
				} else if ("layers".equals(name)) {
					JsonToken token1 = jsonParser.getCurrentToken();
					if (token1 == JsonToken.START_ARRAY) {
						layer.subLayers = new ArrayList();
						while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
							WebMapSubLayer wMapSubLayer = WebMapSubLayer
									.fromJson(jsonParser);
							layer.subLayers.add(wMapSubLayer);
							// Sublayers are always kept in the list. Only those with a real id and
							// a popup get a popup layer URL.
							if (wMapSubLayer.getLayerId() == -1 ||
									wMapSubLayer.getWebMapPopupInfo() == null){
							    continue;
							}
							// A sublayer's own non-blank URL wins. Otherwise the URL is the layer
							// URL plus "/" plus the id.
							if (wMapSubLayer.getLayerURL() == null || wMapSubLayer.getLayerURL().trim().length() <= 0){
							    // The layer's "url" field may come after "layers". In that case
							    // only "/id" is stored and the popup is queued so the layer URL
							    // can be prefixed after the loop.
							    if (layer.getUrl() == null){
                                    wMapSubLayer.getWebMapPopupInfo().setLayerUrl("/"+wMapSubLayer.getLayerId());
                                    popups.add(wMapSubLayer.getWebMapPopupInfo());
							        continue;
							    } 
							    wMapSubLayer.getWebMapPopupInfo().setLayerUrl(layer.getUrl()+"/"+wMapSubLayer.getLayerId());
						    }else{
                                wMapSubLayer.getWebMapPopupInfo().setLayerUrl(wMapSubLayer.getLayerURL());
                            }
						}
					} else {
						jsonParser.skipChildren();
					}
				}else if ("popupInfo".equals(name)) {
					// This takes effect only if "disablePopup" precedes "popupInfo" in the JSON.
					// Otherwise the popup is parsed anyway, and getWebMapPopupInfo hides it.
					if (!layer.disablePopup){
						layer.webMapPopupInfo = WebMapPopupInfo.fromJson(jsonParser);

	                    // "popupInfoLayerUrl" may arrive before or after "popupInfo". An early
	                    // value is held in popupUrl and applied here.
	                    if (popupUrl != null && layer.webMapPopupInfo != null) {
	                        layer.webMapPopupInfo.setLayerUrl(popupUrl);
	                    }
					} else {
						jsonParser.skipChildren();
					}
				} else if ("popupInfoLayerUrl".equals(name)) {
					if (layer.webMapPopupInfo != null) {
						layer.webMapPopupInfo.setLayerUrl(jsonParser.getText());
					} else {
						popupUrl = jsonParser.getText();
					}
				} else if ("showLegend".equals(name)) {
					layer.showLegend = jsonParser.getBooleanValue();
				} else if ("layerDefinition".equals(name)) {
					// readTree consumes the whole subtree. The definition is kept as raw JSON text
					// rather than parsed.
					ObjectMapper m = new ObjectMapper();
					JsonNode rootNode = m.readTree(jsonParser);
					layer.layerDefinitionOverride = rootNode.toString();
				} else if ("capabilities".equals(name)) {
					layer.capabilitiesOverride = jsonParser.getText();
				} else if ("visibility".equals(name)) {
					layer.visible = jsonParser.getBooleanValue();
				} else if ("opacity".equals(name)) {
					layer.opacity = jsonParser.getFloatValue();
				} else if ("isReference".equals(name)) {
					layer.reference = jsonParser.getBooleanValue();
				} else if ("title".equals(name)) {
					layer.title = jsonParser.getText();
				} else if ("itemId".equals(name)) {
					layer.itemId = jsonParser.getText();
				} else if ("copyright".equals(name)) {
					layer.copyright = jsonParser.getText();
				} else if ("format".equals(name)) {
					layer.format = jsonParser.getText();
					// The same text also sets imageFormat.
					layer.imageFormat = ImageServiceParameters.IMAGE_FORMAT
							.fromString(layer.format);
				} else if ("type".equals(name)) {
					// Strings not listed here fall back to ARCGIS. For the OSM and Bing types, url
					// is replaced by a fixed token, and "BingMapsHybrid" gets
					// "BingMapsAerialWithLabels". Whichever of "type" and "url" comes later sets
					// url.
					String type = jsonParser.getText();
					if (type == null) {
						// do nothing
					} else if (type.equals("OpenStreetMap")) {
						layer.layerType = Type.OPEN_STREET_MAP;
						layer.url = "OpenStreetMap";
					} else if (type.equals("BingMapsAerial")) {
						layer.layerType = Type.BING_MAPS_AERIAL;
						layer.url = "BingMapsAerial";
					} else if (type.equals("BingMapsRoad")) {
						layer.layerType = Type.BING_MAPS_ROAD;
						layer.url = "BingMapsRoad";
					} else if (type.equals("BingMapsHybrid")) {
						layer.layerType = Type.BING_MAPS_AERIAL_WITH_LABELS;
						layer.url = "BingMapsAerialWithLabels";
					} else if (type.equals("CSV")) {
						layer.layerType = Type.CSV;
					} else if (type.equals("WMS")) {
						layer.layerType = Type.WMS;
					} else if (type.equals("KML")) {
						layer.layerType = Type.KML;
					} else if (type.equals("Feature Collection")) {
						layer.layerType = Type.FEATURE_COLLECTION;
					} else if (type.equals("WebTiledLayer")) {
						layer.layerType = Type.WMTS;
					} else {
						layer.layerType = Type.ARCGIS;
					}
				} else if ("mode".equals(name)) {
					// Zero gives SNAPSHOT and 1 gives ONDEMAND. Every other integer, including
					// negatives, gives SELECTION.
					int value = jsonParser.getIntValue();
					layer.mode = (value == 0 ? Mode.SNAPSHOT
							: (value == 1 ? Mode.ONDEMAND : Mode.SELECTION));
				} else if ("displayLevels".equals(name)) {
					// This assumes the value is an array. The loop reads until the matching
					// END_ARRAY.
					layer.displayLevelList = new ArrayList();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						try {
							layer.displayLevelList.add(jsonParser
									.getIntValue());
						} catch (NumberFormatException ex) {
						}
					}
				} else if ("version".equals(name)) {
					layer.wmsVersion = jsonParser.getText();
				} else if ("mapUrl".equals(name)) {
					layer.mapUrl = jsonParser.getText();
				} else if ("visibleLayers".equals(name)) {
					layer.visibleLayerIds = new ArrayList();
					layer.wmsVisibleLayers = new ArrayList();
					// Every entry's text goes into wmsVisibleLayers, but only entries that parse
					// as int go into visibleLayerIds. For example, ["0","roads",3] gives names
					// ["0","roads","3"] and ids [0,3].
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						boolean hasValidLayerId = false;
						int visibleLayerId = Integer.MIN_VALUE;
						try {
							layer.wmsVisibleLayers.add(jsonParser.getText());
							visibleLayerId = Integer.parseInt(jsonParser
									.getText());
							hasValidLayerId = true;
						} catch (Exception ex) {
						}
						if (hasValidLayerId)
							layer.visibleLayerIds.add(visibleLayerId);
					}
				} else if ("visibleFolders".equals(name)) {
					layer.visibleFolders = new ArrayList();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						// Non-numeric entries are skipped.
						if (jsonParser.getCurrentToken().isNumeric()) {
							layer.visibleFolders.add(new Integer(jsonParser
									.getIntValue()));
						}
					}
				} else if ("spatialReferences".equals(name)) {
					layer.spatialRefs = new ArrayList();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						// Codes that SpatialReference.create rejects are dropped silently.
						try {
							SpatialReference spatialReference = SpatialReference
									.create(jsonParser.getIntValue());
							layer.spatialRefs.add(spatialReference);
						} catch (Exception e) {
						}
					}
				} else if ("extent".equals(name)) {
					// The only accepted form is [[xmin,ymin],[xmax,ymax]]. Any other token layout
					// throws, and the throw surfaces as a PortalException. A later "fullExtent"
					// replaces this envelope, and vice versa.
					layer.extent = new Envelope();
					// begin extent array

					if (jsonParser.getCurrentToken() != JsonToken.START_ARRAY)
						throw new Exception("Unable to parse wms layer extent.");
					// begin sw array
					if (jsonParser.nextToken() != JsonToken.START_ARRAY)
						throw new Exception("Unable to parse wms layer extent.");

					jsonParser.nextToken(); // coords
					layer.extent.setXMin(jsonParser.getDoubleValue());
					jsonParser.nextToken();
					layer.extent.setYMin(jsonParser.getDoubleValue());
					// end sw array

					if (jsonParser.nextToken() != JsonToken.END_ARRAY)
						throw new Exception("Unable to parse wms layer extent.");
					// begin ne array
					if (jsonParser.nextToken() != JsonToken.START_ARRAY)
						throw new Exception("Unable to parse wms layer extent.");

					jsonParser.nextToken(); // coords
					layer.extent.setXMax(jsonParser.getDoubleValue());
					jsonParser.nextToken();
					layer.extent.setYMax(jsonParser.getDoubleValue());
					// end ne array

					if (jsonParser.nextToken() != JsonToken.END_ARRAY)
						throw new Exception("Unable to parse wms layer extent.");
					// end extent array
					if (jsonParser.nextToken() != JsonToken.END_ARRAY)
						throw new Exception("Unable to parse wms layer extent.");
				} else if ("bandIds".equals(name)) {
					layer.bandIds = new ArrayList();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						try {
							layer.bandIds.add(new Integer(jsonParser
									.getIntValue()));
						} catch (NumberFormatException ex) {
						}
					}
				} else if ("id".equals(name)) {
					layer.layerKey = jsonParser.getText();
				} else if ("locationInfo".equals(name)) {
					if (JsonUtils.isStartObject(jsonParser)) {
						while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
							String key = jsonParser.getCurrentName();
							jsonParser.nextToken();
							if (key.equals("locationType")) {
								layer.locationType = jsonParser.getText();
							} else if (key.equals("latitudeFieldName")) {
								layer.latitudeFieldName = jsonParser.getText();
							} else if (key.equals("longitudeFieldName")) {
								layer.longitudeFieldName = jsonParser.getText();
							} else {
								jsonParser.skipChildren();
							}
						}

					}
				} else if ("columnDelimiter".equals(name)) {
					layer.columnDelimiter = jsonParser.getText();
				} else if ("featureCollection".equals(name)) {
					layer.featureCollection = FeatureCollection
							.fromJson(jsonParser);
				} else if ("minScale".equals(name)) {
					layer.minScale = jsonParser.getDoubleValue();
				} else if ("maxScale".equals(name)) {
					layer.maxScale = jsonParser.getDoubleValue();
				} else if ("portalUrl".equals(name)) {
					layer.portalUrl = jsonParser.getText();
				} else if ("disablePopup".equals(name)) {
					layer.disablePopup = jsonParser.getBooleanValue();
				} else if ("invisibleLegendLayers".equals(name)) {
					layer.invisibleLegendLayerIds = new ArrayList();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						try {
							layer.invisibleLegendLayerIds
									.add(jsonParser.getIntValue());
						} catch (NumberFormatException ex) {
						}
					}
				} else if ("renderingRule".equals(name)) {
					layer.renderingRule = RasterFunction.fromJson(jsonParser);
				} else if ("mosaicRule".equals(name)) {
					layer.mosaicRule = MosaicRule.fromJson(jsonParser);
				} else if ("compressionQuality".equals(name)) {
					layer.compressionQuality = jsonParser.getIntValue();
				}
				else if ("interpolation".equals(name)) {
					layer.imageInterpolation = ImageServiceParameters.RSP.fromString(jsonParser.getText());
				}
				else if ("noData".equals(name)) {
					layer.imageNoDataPixelValue = jsonParser.getText();
				}
				else if ("noDataInterpretation".equals(name)) {
					layer.imageNoDataInterpretation = ImageServiceParameters.NoDataInterpretation.fromString(jsonParser.getText());
				}
				else if ("tileInfo".equals(name)) {
					layer.tileInfo = TileInfo.fromJson(jsonParser);
				}
				/*WMTS*/
				else if ("wmtsInfo".equals(name)) {
					// The WMTS "url" overwrites layer.url, whichever order it appears in relative
					// to the top-level "url".
					if (JsonUtils.isStartObject(jsonParser)) {
						while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
							String key = jsonParser.getCurrentName();
							jsonParser.nextToken();
							if (key.equals("url")) {
								layer.url = jsonParser.getText();
							} else if (key.equals("layerIdentifier")) {
								layer.wmtsLayerId = jsonParser.getText();
							} else if (key.equals("tileMatrixSet")) {
								layer.wmtsTileMatrixSetId = jsonParser.getText();
							} else {
								jsonParser.skipChildren();
							}
						}

					}
				}
				else if ("fullExtent".equals(name)) {
					if (JsonUtils.isStartObject(jsonParser)) {
						layer.extent = new Envelope();
						// Unknown keys are skipped. Missing corners keep Envelope's defaults.
						while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
							String key = jsonParser.getCurrentName();
							jsonParser.nextToken();
							if (key.equals("xmin")) {
								layer.extent.setXMin(jsonParser.getDoubleValue());
							} else if (key.equals("ymin")) {
								layer.extent.setYMin(jsonParser.getDoubleValue());
							} else if (key.equals("xmax")) {
								layer.extent.setXMax(jsonParser.getDoubleValue());
							} else if (key.equals("ymax")) {
								layer.extent.setYMax(jsonParser.getDoubleValue());
							} else {
								jsonParser.skipChildren();
							}

						}
					}
				}
				else if ("templateUrl".equals(name)) {
					layer.wmtsTemplateUrl = jsonParser.getText();
				}
				else {
					// Unknown fields are skipped whole, including nested objects and arrays, so
					// the loop stays aligned.
					jsonParser.skipChildren();
				}
			}
			// Sub-layer popups parsed before the layer URL get it prepended now.
			if (!popups.isEmpty()) {
				Iterator it = popups.iterator();
				while (it.hasNext()) {
					WebMapPopupInfo info = ((WebMapPopupInfo)it.next());
					info.setLayerUrl(layer.getUrl()+info.getLayerUrl());
				}
			}
			
			// The legend exclusion list is derived only when "invisibleLegendLayers" was absent. A
			// sublayer without its own showLegend takes the layer's final value, and hidden
			// sublayers with a real id are listed.
			if(layer.subLayers != null && layer.invisibleLegendLayerIds == null){
				layer.invisibleLegendLayerIds =  new ArrayList();
				Iterator it = layer.subLayers.iterator();
				while (it.hasNext()) {
					WebMapSubLayer webMapSubLayer = (WebMapSubLayer) it.next();
					if(!webMapSubLayer.hasShowLegend())
						webMapSubLayer.showLegend = layer.isShowLegend();
					if (webMapSubLayer.layerId != -1 && !webMapSubLayer.isShowLegend()) {
						layer.invisibleLegendLayerIds.add(webMapSubLayer.getLayerId());
                    }
				}
			}
		
			
			return layer;
		} catch (Exception e) {
			// Any parse failure, including a malformed extent, is rethrown wrapped.
			throw new PortalException("Unable to construct a WebMapLayer.", e);
		}
	}

	/**
	 * Returns null when "bandIds" was absent, unlike the other id getters, which return an empty
	 * array.
	 */
	public int[] getBandIds() {
		if (bandIds == null)
			return null;

		// The list holds only Integers, because fromJson is the only code that fills it.
		Integer[] ids = (Integer[]) bandIds.toArray(new Integer[0]);
		int[] result = new int[ids.length];

		for (int i = 0; i < ids.length; i++) {
			result[i] = ids[i];
		}
		return result;
	}

	/**
	 * Gets the capabilities override if specified.
	 * 
	 * @return The capabilities override, otherwise null.
	 */
	public String getCapabilitiesOverride() {
		return capabilitiesOverride;
	}

	/**
	 * Gets the column delimiter for a feature collection.
	 * 
	 * @return Column delimiter
	 */
	public String getColumnDelimiter() {
		return columnDelimiter;
	}

	/**
	 * Gets the copyright text.
	 * 
	 * @return The copyright text.
	 */
	public String getCopyright() {
		return copyright;
	}

	/**
	 * Gets the display levels.
	 * 
	 * @return The display levels, empty if none.
	 */
	public int[] getDisplayLevels() {
		// Returns an empty array, never null, when there are no levels.
		if(displayLevelList == null || displayLevelList.size() == 0)
			return new int[0];
		
		int[] result = new int[this.displayLevelList.size()];
		int i = 0;
		for (Iterator iterator = this.displayLevelList.iterator(); iterator
				.hasNext(); i++) {
			int ii = ((Integer) iterator.next()).intValue();
			result[i] = ii;
		}

		return result;
	}

	/**
	 * Gets the layer extent.
	 * 
	 * @return The spatial extent.
	 */
	public Envelope getExtent() {
		return extent;
	}

	/**
	 * Gets the feature collection of the layer.
	 * 
	 * @return The feature collection, otherwise null.
	 */
	public FeatureCollection getFeatureCollection() {
		return featureCollection;
	}

	/**
	 * Gets the format of the layer.
	 * 
	 * @return The format.
	 * @deprecated
	 */
	@Deprecated
	public String getFormat() {
		return format;
	}

	/**
	 * Returns the web map's "id" field.
	 */
	public String getID() {
		return layerKey;
	}

	/**
	 * Gets the image compression quality.
	 * 
	 * @return The compression quality, or -1 if not specified.
	 */
	public int getImageCompressionQuality() {
		return compressionQuality;
	}
	
	/**
	 * Gets the image format.
	 * 
	 * @return IMAGE_FORMAT 
	 */	
	public ImageServiceParameters.IMAGE_FORMAT getImageFormat() {
		return imageFormat;
	}
	
	/**
	 * Gets the image interpolation.
	 * 
	 * @return RSP 
	 */		
	public ImageServiceParameters.RSP getImageInterpolation() {
		return imageInterpolation;
	}
	
	/**
	 * Gets the image interpretation of pixel values that are NoData.
	 * 
	 * @return NoDataInterpretation 
	 */		
	public ImageServiceParameters.NoDataInterpretation getImageNoDataInterpretation() {
		return imageNoDataInterpretation;
	}
	
	/**
	 * Gets the pixel value that represents NoData.
	 * 
	 * @return string 
	 */		
	public String getImageNoDataPixelValue() {
		return imageNoDataPixelValue;
	}
	
	/**
	 * Gets the IDs of sublayers that are not shown in the legend.
	 * 
	 * @return The layer IDs, empty if none.
	 */
	public int[] getInvisibleLegendLayers() {
		if(invisibleLegendLayerIds == null || invisibleLegendLayerIds.size() == 0)
			return new int[0];

		int[] result = new int[this.invisibleLegendLayerIds.size()];
		int i = 0;
		for (Iterator iterator = this.invisibleLegendLayerIds.iterator(); iterator
				.hasNext(); i++) {
			int ii = ((Integer) iterator.next()).intValue();
			result[i] = ii;
		}
		return result;
	}

	/**
	 * Gets the layer item ID of a Portal item if the layer contains a item ID.
	 * 
	 * @return The ID of an item contained in the Portal.
	 */
	public String getItemId() {
		return itemId;
	}

	/**
	 * Gets the latitude field name for a feature collection.
	 * 
	 * @return Latitude field name
	 */
	public String getLatitudeFieldName() {
		return latitudeFieldName;
	}

	/**
	 * Gets the layerDefinition override is specified.
	 * 
	 * @return JSON string representing the layer definitions override if
	 *         specified, otherwise null.
	 */
	public String getLayerDefinitionOverride() {
		return layerDefinitionOverride;
	}

	/**
	 * Gets the layer definitions.
	 * 
	 * @return The layer definitions. Empty if none.
	 */
	public ArrayList getLayerDefinitions() {
		return layerDefinitions;
	}

	/**
	 * Gets the list of sublayers if webmap layer has sublayers.
	 * 
	 * @return The List of WebMapSubLayers
	 */
	public List getLayers() {
		return subLayers;
	}

	/**
	 * Gets the location type for a feature collection.
	 * 
	 * @return Location type
	 */
	public String getLocationType() {
		return locationType;
	}

	/**
	 * Gets the longitude field name for a feature collection.
	 * 
	 * @return Longitude field name
	 */
	public String getLongitudeFieldName() {
		return longitudeFieldName;
	}

	/**
	 * Gets the map URL.
	 * 
	 * @return The map URL.
	 */
	public String getMapUrl() {
		return mapUrl;
	}

	/**
	 * Gets the maximum map scale at which the layer should be drawn.
	 * 
	 * @return The maximum scale, NaN if not specified.
	 */
	public double getMaxScale() {
		return maxScale;
	}

	/**
	 * Gets the minimum map scale at which the layer should be drawn.
	 * 
	 * @return The minimum scale, NaN if not specified.
	 */
	public double getMinScale() {
		return minScale;
	}

	/**
	 * Gets The mode controlling when and where a feature service's content is
	 * held.
	 * 
	 * @return One of the valid enumeration members containing the mode.
	 */
	public WebMapLayer.Mode getMode() {
		return mode;
	}

	/**
	 * Gets a mosaic rule for raster operational layer
	 * 
	 * @return mosaic rule
	 */
	public MosaicRule getMosaicRule() {
		return mosaicRule;
	}

	/**
	 * Gets the layer opacity.
	 * 
	 * @return The opacity.
	 */
	public float getOpacity() {
		return opacity;
	}

	/**
	 * Gets the portal URL when portal item ID is specified in layer.
	 * 
	 * @return portal url
	 */
	public String getPortalUrl() {
		return portalUrl;
	}

	/**
	 * Gets the rendering rule.
	 * 
	 * @return rendering rule
	 */
	public RasterFunction getRenderingRule() {
		return renderingRule;
	}

	/**
	 * Gets the spatial reference types a WMS layer is compatible with.
	 * 
	 * @return A list of expected values.
	 */
	public List getSpatialRefs() {
		return spatialRefs;
	}

	/**
	 * Gets the tile info.
	 * 
	 * @return A tile info.
	 */
	public TileInfo getTileInfo() {
		return tileInfo;
	}

	/**
	 * Gets the title for a layer.
	 * 
	 * @return The layer title.
	 */
	public String getTitle() {
		// A missing title is derived from the URL and then stored. For example,
		// ".../rest/services/Census/MapServer" gives "Census_MapServer". If the URL has a second
		// "services/", only the text between the first two is used.
		try{
			if(title == null)
				title = this.url.split("services/")[1].replace("/", "_");
		}catch (Exception e) {
			return this.url;
		}

		return title;
	}

	/**
	 * Gets the layer type.
	 * 
	 * @return A enum representing the layer type.
	 */
	public WebMapLayer.Type getType() {
		return layerType;
	}

	/**
	 * Gets the layer URL.
	 * 
	 * @return The URL for a layer.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Gets the IDs of visible folders in a map service.
	 * 
	 * @return The folder IDs, or null if none.
	 */
	public int[] getVisibleFolders() {
		// Returns null, not an empty array, when there are no folders.
		int[] result = null;
		if (visibleFolders != null && visibleFolders.size() > 0) {
			result = new int[this.visibleFolders.size()];
			int i = 0;
			for (Iterator iterator = this.visibleFolders.iterator(); iterator
					.hasNext(); i++) {
				int ii = ((Integer) iterator.next()).intValue();
				result[i] = ii;
			}
		}
		return result;
	}
	
	/**
	 * Gets the IDs of visible layers in a map service.
	 * 
	 * @return The layer IDs, empty if none.
	 */
	public int[] getVisibleLayers() {
		if(visibleLayerIds == null || visibleLayerIds.size() == 0)
			return new int[0];

		int[] result = new int[this.visibleLayerIds.size()];
		int i = 0;
		for (Iterator iterator = this.visibleLayerIds.iterator(); iterator
				.hasNext(); i++) {
			int ii = ((Integer) iterator.next()).intValue();
			result[i] = ii;
		}
		return result;
	}
	
	/**
	 * Gets popup info for a layer.
	 * 
	 * @return the PopupInfo associated with this layer if any, otherwise null.
	 */
	public WebMapPopupInfo getWebMapPopupInfo() {
		// The disable flag wins over any parsed popup.
		if (disablePopup) {
			return null;
		}
		return webMapPopupInfo;
	}

	/**
	 * Gets the version of a WMS layer.
	 * 
	 * @return A version of the WMS layer.
	 */
	public String getWmsVersion() {
		return wmsVersion;
	}

	/**
	 * Gets the names of the WMS layers to be used in the map.
	 * 
	 * @return The WMS layer names.
	 */
	public List getWmsVisibleLayers(){
		return wmsVisibleLayers;
	}

	/**
	 * Gets the identifier of selected layer from a list of available layers in
	 * WMTS service.
	 * 
	 * @return Selected layer ID
	 */
	public String getWmtsLayerId() {
		return wmtsLayerId;
	}

	/**
	 * Gets a url template for calling the URI REST service for WMTS.
	 * 
	 * @return Url Template
	 */
	public String getWmtsTemplateUrl() {
		return wmtsTemplateUrl;
	}

	/**
	 * Gets the identifier of selected tile matrix set associated with the
	 * selected layer.
	 * 
	 * @return Tile matrix set ID
	 */
	public String getWmtsTileMatrixSetId() {
		return wmtsTileMatrixSetId;
	}

	/**
	 * Gets disablePopup true, popup window will be disable.
	 * 
	 * @return true/false
	 */
	public boolean isDisablePopup() {
		return disablePopup;
	}

	/**
	 * Gets a value indicating if the layer's service is federated with the
	 * given portal.
	 */
	public boolean isFederated(String portalUrl) {
		// The owning system URL is fetched once per instance and reused for every portalUrl
		// argument. A failed lookup is remembered as null and is not retried.
		if (!serviceInfoLoaded) {
			serviceInfo = loadServiceInfo();
			serviceInfoLoaded = true;
		}
		// No owning system URL, or an empty one, always means not federated.
		return serviceInfo != null && serviceInfo.length() > 0
				&& CredentialManager.isSameDomain(serviceInfo, portalUrl);
	}

	/**
	 * Gets a value indicating if the layer is a reference layer.
	 * 
	 * @return A value in the web map representing the isReference for the
	 *         layer.
	 */
	public boolean isReference() {
		return reference;
	}

	/**
	 * Gets whether group layer show legend or not
	 * 
	 * @return boolean
	 */
	public boolean isShowLegend() {
		return showLegend;
	}

	/**
	 * Gets a value indicating if the layer is visible on the map.
	 * 
	 * @return Whether the layer is visible on the map.
	 */
	public boolean isVisible() {
		return visible;
	}

}

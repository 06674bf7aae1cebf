package com.esri.core.portal;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Bookmark;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.WebMapQuery;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.RejectedExecutionException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Represents a web map.
 */
public class WebMap {
    

	BaseMap baseMap;
	List operationalLayers;

	List bookmarks;
	List layers;

	List predefinedQueries;
	String version;
	String applicationProperties;

	MapOptions mapOptions;
	
	PortalItem item;

  private boolean skipTypeCheck;

	WebMap() {
	  
	}

	/**
	 * Gets the portal item for the web map.
	 * @return Returns the portal item for the web map items. 
	 */
	public PortalItem getInfo() {
		return item;
	}

	protected WebMap(PortalItem item) throws PortalException, IOException {
	    this(item, false); 
	}

	protected WebMap(PortalItem item, boolean skipTypeCheck) throws PortalException, IOException {
		this.item = item;
		JsonParser parser = null;
		try {
			parser = JsonUtils.createParserFromBytes(item.fetchData());
			parser.nextToken();
			// Must be set before parseJson, which reads it at the very end.
			this.skipTypeCheck = skipTypeCheck;
			parseJson(parser);
		} finally {
			if (parser != null)
				parser.close();
		}
	}

	/**
	 * The parser must already be on the root START_OBJECT, since parseJson starts by reading the
	 * first field.
	 */
	protected WebMap(JsonParser parser, PortalItem item) throws PortalException, IOException {
		this.item = item;
		this.parseJson(parser);
	}

	/**
	 * The item ID comes from the first matching URL form. Query forms take the portal URL as
	 * everything before the last "/home", and path forms everything before the last "/sharing".
	 * For example ".../p/home/x.html?id=abc" gives portal ".../p" and item "abc". If no form
	 * matches, the item ID stays null.
	 */
	static PortalItem fetchItemFromUrl(String url, UserCredentials credentials) throws IOException {
		String itemId = null;
		String endString = "/home";
		if (url.contains("?id=")) {
			itemId = getQueryParameter(url, "id=");
		} else if (url.contains("?webmap=")) {
			itemId = getQueryParameter(url, "webmap=");
		} else if (url.contains("?services=")) {
			itemId = getQueryParameter(url, "services=");
		} else if (url.contains("/sharing/content/items/")) {
			endString = "/sharing";
			// The item ID is the rest of the path, cut at the first "?".
			itemId = url.substring(url.indexOf("/sharing/content/items/") + "/sharing/content/items/".length());
			if (itemId != null && itemId.contains("?"))
				itemId = itemId.substring(0, itemId.indexOf("?"));
		} else if (url.contains("/sharing/rest/content/items/")) {
			endString = "/sharing";
			itemId = url.substring(url.indexOf("/sharing/rest/content/items/") + "/sharing/rest/content/items/".length());
			if (itemId != null && itemId.contains("?"))
				itemId = itemId.substring(0, itemId.indexOf("?"));
		}
		// Throws StringIndexOutOfBoundsException when the end string is absent, because
		// lastIndexOf returns -1.
		String portalUrl = url.substring(0, url.lastIndexOf(endString));
		return PortalItem.fetchItem(new Portal(portalUrl, credentials), itemId);
	}

	private MapOptions getMapOptions() {
		return this.mapOptions;
	}

	
	/**
	 * Needs exactly one run of "?" in the input, otherwise it returns null. With several
	 * parameters, the last one whose text contains the prefix wins, so "a?x=1&id=7" with "id="
	 * gives "7". A lone parameter is returned whatever its name.
	 */
	static String getQueryParameter(String input, String parameterPrefix) {
		String parameter = null;
		StringTokenizer st = new StringTokenizer(input, "?");
		int tokenCount = st.countTokens();
		if (tokenCount == 2 ) {
			st.nextToken();
			String delimPart = st.nextToken();
			// An encoded "%26" is treated as a parameter separator.
			if (delimPart.contains("%26"))
				delimPart =delimPart.replace("%26", "&");
			if (delimPart.contains("&")) {
				StringTokenizer st2 = new StringTokenizer(delimPart, "&");
				while(st2.hasMoreTokens() ) {
					String token = st2.nextToken();
					if (token.contains(parameterPrefix))
						parameter = token.substring(token.indexOf("=") + 1, token.length());
				}
			} else {
				parameter = delimPart.substring( delimPart.indexOf("=") + 1, delimPart.length() );
			}
		}
		return parameter;
	}

	/**
	 * Decodes only "=" and "?". The lowercase form is replaced only when no uppercase form occurs,
	 * so "...%3Fwebmap%3Dabc" becomes "...?webmap=abc".
	 */
	static String decodeUrl(URL inputUrl) {
		String stringUrl = inputUrl.toString();
		String encodeSubString = "%3D";
		if (stringUrl.contains(encodeSubString)) 
			stringUrl = stringUrl.replace(encodeSubString, "=");
		else if (stringUrl.contains("%3d"))
			stringUrl = stringUrl.replace("%3d", "=");

		encodeSubString = "%3F";
		if (stringUrl.contains(encodeSubString)) 
			stringUrl = stringUrl.replace(encodeSubString, "?");
		else if (stringUrl.contains("%3f"))
			stringUrl = stringUrl.replace("%3f", "?");

		return stringUrl;		
	}

	private void parseJson(JsonParser parser) throws PortalException, IOException {
		if (parser == null)
			return;
		// Accepts a backslash before any character instead of failing on unknown escapes.
		parser.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
		// Reads top-level fields until the root object closes, with the parser starting on its
		// START_OBJECT.
		while(parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			parser.nextToken();
			// A missing or blank field name ends parsing early.
			if (field == null || field.trim().length() == 0)
				break;
			if ("applicationProperties".equals(field)) {
				// Kept as re-serialized JSON text, not as parsed objects.
				this.applicationProperties = (new ObjectMapper()).readTree(parser).toString();
			} else if ("operationalLayers".equals(field)) {
				// Each list is replaced when its field is seen, so a repeated field keeps only its
				// last occurrence. A non-array value leaves an empty list.
				this.operationalLayers = new ArrayList();
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while(parser.nextToken() != JsonToken.END_ARRAY) {
						WebMapLayer curLayer = WebMapLayer.fromJson(parser);
						this.operationalLayers.add(curLayer);
					}
				}
			} else if ("layers".equals(field)) {
				this.layers = new ArrayList();
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while(parser.nextToken() != JsonToken.END_ARRAY) {
						WebMapSubLayer curSubLayer = WebMapSubLayer.fromJson(parser);
						this.layers.add(curSubLayer);
					}
				}
			} else if ("baseMap".equals(field)) {
				this.baseMap = BaseMap.fromJson(parser);
			} else if ("version".equals(field)) {
				this.version = parser.getText();
			} else if ("tasks".equals(field)) {
				if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
					while(parser.nextToken() != JsonToken.END_OBJECT) {
						String whichTasks = parser.getCurrentName();
						if ("queryTasks".equals(whichTasks)) {
							this.predefinedQueries = new ArrayList();
							if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
								while(parser.nextToken() != JsonToken.END_ARRAY) {
									WebMapQuery curQuery = WebMapQuery.fromJson(parser);
									this.predefinedQueries.add(curQuery);
								}
							}
						} else {
							parser.skipChildren();
						}
					}
				}
			} else if ("bookmarks".equals(field)) {
				this.bookmarks = new ArrayList();
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while(parser.nextToken() != JsonToken.END_ARRAY) {
						Bookmark curInfo = Bookmark.fromJson(parser);
						bookmarks.add(curInfo);
					}
				}
			} else if ("mapOptions".equals(field)) {
				this.mapOptions = new MapOptions(this);
				// The value is read as an object, and unknown keys are skipped.
				while(parser.nextToken() != JsonToken.END_OBJECT) {
					field = parser.getCurrentName();
					parser.nextToken();

					if ("time".equals(field)) {
						List timeArray = new ArrayList();
						if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
							while(parser.nextToken() != JsonToken.END_ARRAY) {
								timeArray.add(parser.getDoubleValue());
							}
						}
						// Copied into a primitive array, so [0, 100] gives a time array of length
						// 2. A non-array "time" gives an empty array.
						this.mapOptions.time = new double[timeArray.size()];
						for (int j = 0; j < timeArray.size(); j++) {
							mapOptions.time[j] = (Double)timeArray.get(j);
						}
					} else if ("utcOffset".equals(field)) {
						this.mapOptions.utcOffset = parser.getDoubleValue();
					} else if ("minScale".equals(field)) {
						this.mapOptions.minScale = parser.getDoubleValue();
					} else if ("maxScale".equals(field)) {
						this.mapOptions.maxScale = parser.getDoubleValue();
					} else {                  
						parser.skipChildren();
					}
				}         
			} else {
				parser.skipChildren();
			}
		}

		// Load the web maps referenced by operational layers to take over their sub-layer settings
		Map key2WebMap = new HashMap();
		// Referenced maps can only be loaded when the item has a portal to fetch from.
		if (operationalLayers != null && this.item != null && item.portal != null)
			for (Iterator layerIterator = operationalLayers.iterator(); layerIterator.hasNext(); ) { 
				WebMapLayer curLayer = (WebMapLayer)layerIterator.next();
				// A referenced web map is fetched only when this map has no top-level "layers",
				// the layer has no popup info or sub-layers of its own, and its item ID is
				// non-blank, not KML and not already fetched. So each item ID is fetched at most
				// once.
				if (((this.layers != null) && (!this.layers.isEmpty())) || (curLayer.webMapPopupInfo != null) || ((curLayer.subLayers != null) && (!curLayer.subLayers.isEmpty())) || (curLayer == null) || (curLayer.itemId == null) || (curLayer.getType() == WebMapLayer.Type.KML) || (curLayer.itemId.trim().length() <= 0) || (key2WebMap.containsKey(curLayer.itemId)))
					continue; 
				WebMap curWebMap;
				// Referenced items are fetched without the web map type check. A failed fetch is
				// printed and that layer is skipped, so one bad reference does not fail the whole
				// map.
				try { curWebMap = newInstance(curLayer.itemId, item.portal, true);
				} catch (Exception e) { curWebMap = null;
				e.printStackTrace();
				}
				if (curWebMap == null)
					continue;
				key2WebMap.put(curLayer.itemId, curWebMap);
			}
		// Second pass copies settings from the fetched maps onto every layer whose item ID was
		// loaded.
		if (!(key2WebMap.isEmpty()))
			for (Iterator layerIterator = operationalLayers.iterator(); layerIterator.hasNext(); ) { 
				WebMapLayer curLayer = (WebMapLayer)layerIterator.next();
				if ((curLayer.itemId == null) || (curLayer.itemId.trim().length() <= 0)) 	continue;
				WebMap curWebMap = (WebMap)key2WebMap.get(curLayer.itemId);
				if ((curWebMap == null) || (curWebMap.layers == null))
					continue;
				String curLayerURL = curLayer.getUrl();
				if (curLayerURL == null)
					continue;
				// A URL naming the whole map service, like ".../MapServer", takes over every
				// sub-layer of the referenced map. A URL naming one layer, like ".../MapServer/3",
				// falls through to the single sub-layer match below.
				if ((curLayerURL.contains("/MapServer")) && (!(curLayerURL.matches(".+/MapServer/\\d+.*")))) {
						curLayer.subLayers = curWebMap.layers;
						// Popup URLs and legend settings are filled in only when the layer has no
						// popup info of its own.
						if ((curLayer.subLayers == null) || (curLayer.subLayers.size() <= 0) || (curLayer.webMapPopupInfo != null))
							continue;
							curLayer.invisibleLegendLayerIds = new ArrayList();
							for (Iterator subLayerIterator = curLayer.subLayers.iterator(); subLayerIterator.hasNext(); ) { 
								WebMapSubLayer curSubLayer = (WebMapSubLayer)subLayerIterator.next();
								if (curSubLayer.getLayerId() < 0)
									continue;
								// A sub-layer popup without its own URL is bound to the service
								// URL plus the layer ID, for example ".../MapServer" + "/2".
								if (curSubLayer.getWebMapPopupInfo() != null) {
									if ((curSubLayer.getLayerURL() != null) && (curSubLayer.getLayerURL().trim().length() > 0))
										curSubLayer.getWebMapPopupInfo().setLayerUrl(curSubLayer.getLayerURL());
									else
										curSubLayer.getWebMapPopupInfo().setLayerUrl(curLayer.getUrl() + "/" + curSubLayer.getLayerId());
								}
								// Sub-layers without an explicit showLegend inherit the parent
								// layer's setting. Those that end up hidden are listed in
								// invisibleLegendLayerIds.
								if (!(curSubLayer.hasShowLegend()))
									curSubLayer.showLegend = curLayer.isShowLegend();
								if ((curSubLayer.layerId != -1) && (!(curSubLayer.isShowLegend())))
									curLayer.invisibleLegendLayerIds.add(Integer.valueOf(curSubLayer.getLayerId()));
							}
					continue;
				}
					// Picks the sub-layer whose ID ends the layer URL, so ".../MapServer/3"
					// matches layerId 3. Only the first match is applied.
					for (Iterator subLayerIterator = curWebMap.layers.iterator(); subLayerIterator.hasNext(); ) { 
						WebMapSubLayer curSubLayer = (WebMapSubLayer)subLayerIterator.next();
						if ((curSubLayer == null) || (curSubLayer.layerId < 0) || 
								(!(curLayerURL.endsWith("/" + curSubLayer.layerId))))
							continue;
							// Values already set on the layer win over those from the referenced
							// map.
							if ((curSubLayer.layerDefinition != null) && (curLayer.layerDefinitionOverride == null))
								curLayer.layerDefinitionOverride = curSubLayer.layerDefinition;
							if ((curSubLayer.webMapPopupInfo != null) && (curLayer.webMapPopupInfo == null)) {
								curLayer.webMapPopupInfo = curSubLayer.webMapPopupInfo;
								if ((curSubLayer.getLayerURL() != null) && (curSubLayer.getLayerURL().trim().length() > 0))
									curSubLayer.getWebMapPopupInfo().setLayerUrl(curSubLayer.getLayerURL());
								else
									curSubLayer.getWebMapPopupInfo().setLayerUrl(curLayer.getUrl() + "/" + curSubLayer.getLayerId());
							}

							break;
					}
			}
		// The type check runs only after parsing and fetching the references. Referenced maps pass
		// skipTypeCheck to avoid it.
		if ((this.item.getType() != PortalItemType.WEBMAP) && (!(this.skipTypeCheck)))
			throw new InvalidPortalItemIdException("Given portal item is not a web map");
	}

	/**
	 * Creates a new instance of the <code>WebMap</code> object based on given basemap, extent, and spatial reference. It is not a valid webmap yet, more properties
	 *  need to be set before publishing the web map to a Portal server.
	 * @param basemap the base map
   * @param extent the extent
   * @param spatialReference the spatial reference
	 * @return the 'WebMap' object
	 */
	public static WebMap newInstance(BaseMap basemap, Envelope extent, SpatialReference spatialReference) {
		if (basemap == null) {
			return null;
		}
		WebMap webmap = new WebMap();
		webmap.baseMap = basemap;

		// The extent is projected to WKID 4326 unless it is already in it. A null or empty extent
		// is stored unchanged.
		if ((extent != null) && (!extent.isEmpty()) && (spatialReference != null) && (spatialReference.getID() != 4326)) {
			extent = (Envelope) GeometryEngine.project(extent, spatialReference, SpatialReference.create(4326));
		}
		// This item has no portal, so getCredentials returns null and no referenced maps are
		// loaded.
		PortalItem tempItem = new PortalItem(null);
		tempItem.extent = extent;

		webmap.item = tempItem;
		return webmap;
	}

	/**
	 * Creates a new instance of the <code>WebMap</code> object from a <code>PortalItem</code>. Returns null if the <code>PortalItem</code> is null. 
	 * @param item is a portal item of the web map.	
	 * @return web map object. 
	 * @throws PortalException
	 */
	public static WebMap newInstance(PortalItem item) throws PortalException, IOException {

		if (item == null) {
			return null;
		}
		return new WebMap(item);
	}

	/**
	 * Creates a  web map object from an existing portal item ID. 
	 * @param itemId is a portal item ID of the web map.
	 * @param portal is a <code>Portal</code> object connected to the item ID.
	 * @return a web map object. 
	 * @throws PortalException
	 */
	public static WebMap newInstance(String itemId, Portal portal) throws PortalException, IOException {
		return newInstance(PortalItem.fetchItem(portal, itemId));
	}

	protected static WebMap newInstance(String itemId, Portal portal, boolean skipTypeCheck) throws PortalException, IOException{
		PortalItem item = PortalItem.fetchItem(portal, itemId);
		if (item == null) {
			return null;
		}
		return new WebMap(item, skipTypeCheck);
	}

	/**
	 * Creates a new instance of the <code>WebMap</code> object from a JSON reader. Returns null if the JSON reader is null.
	 * @param reader the JSON reader from which JSON will be parsed. 
	 * @param extent the new extent to set. 
	 * @param spatialReference the <code>SpatialReference</code> of the new extent of the web map.
	 * @return web map object. 
	 * @throws PortalException
	 */
	public static WebMap newInstance(JsonParser reader, Envelope extent, SpatialReference spatialReference) throws PortalException, IOException {

		if (reader == null) {
			return null;
		}
		PortalItem tempItem = new PortalItem(null);
		// Typed as a web map so the type check at the end of parsing passes.
		tempItem.type = PortalItemType.WEBMAP;

		// Same projection rule, and a null extent or spatial reference stores the extent as given.
		if ((extent == null) || (spatialReference == null) || (spatialReference.getID() == 4326)) {
			tempItem.extent = extent;
		} else {
			tempItem.extent = (Envelope) GeometryEngine.project(extent, spatialReference, SpatialReference.create(4326));
		}

		return new WebMap(reader, tempItem);
	}

	/**
	 * Asynchronously instantiate a new webmap from an existing portal item ID. 
	 * <p>
	 * The following code snippet shows how to create web map asynchronously and display it in a <code>MapView</code>.
	 * </p>
	 * 
	 * <pre class="prettyprint">
	 * 
	 * 
	 * UserCredentials cred = new UserCredentials();
	 * cred.setUserAccount(&quot;user&quot;, &quot;pass&quot;);
	 * 
	 * Portal portal = new Portal(portalUrl, cred);
	 * 
	 * WebMap.newInstance(itemId, portal, new CallbackListener&lt;WebMap&gt;() {
	 * 	@Override
	 * 	public void onError(Throwable arg0) {
	 * 	}
	 * 
	 * 	@Override
	 * 	public void onCallback(WebMap arg0) {
	 * 		mapView.addMap(arg0);
	 * 	}
	 * });
	 * 
	 * </pre>
	 * 
	 * @param itemId
	 *            a portal item ID of the web map.
	 * @param portal
	 *            a <code>Portal</code> object works with the item ID.
	 * @param listener
	 *            an asynchronous callback.
	 * 
	 */
	public static void newInstance(final String itemId,
			final Portal portal, final CallbackListener<WebMap> listener) {
		try {
			// The listener runs on a pool thread. A null item gives onCallback(null), and any
			// throwable, including one from onCallback, goes to onError. If the pool rejects the
			// task, onError gets the rejection on the calling thread.
			SharedExecutors.boundedPool.execute(new Runnable() {
				@Override
				public final void run() {
					try {
						final PortalItem item = PortalItem.fetchItem(portal,
								itemId);
						if (listener != null) {
							listener.onCallback(
											(item == null) ? null
													: new WebMap(item));
						}
					} catch (Throwable t) {
						if (listener != null)
							listener.onError(t);
					}
				}
			});
		} catch (RejectedExecutionException ree) {
			// the rejection is passed to the listener when the executor rejects the task
			if (listener != null)
				listener.onError(ree);
		}
	}
	
	/**
	 * Asynchronously instantiate a new webmap from a URL. 
	 * The portal item ID is taken from one of the following URL forms: 
	 * <ul>
	 * <li><code>.../home/...?webmap=&lt;itemId&gt;</code></li>
	 * <li><code>.../home/...?id=&lt;itemId&gt;</code></li>
	 * <li><code>.../home/...?services=&lt;itemId&gt;</code></li>
	 * <li><code>.../sharing/content/items/&lt;itemId&gt;</code></li>
	 * <li><code>.../sharing/rest/content/items/&lt;itemId&gt;</code></li>
	 * </ul>
	 * 
	 * <code>credentials</code> is passed to construct a <code>Portal</code> instance. If the URL contains a
	 * <code>token</code> parameter, the token and the <code>referer</code> parameter are set on the given credentials.
	 * If the map server does not need any authentication and the URL contains no token, it can be left as null.
	 * <p>
	 * The following code snippet shows how to create web map asynchronously and display it in a <code>MapView</code>.
	 * </p>
	 * 
	 * <pre class="prettyprint">
	 * URL webmapUrl = URL();
	 * CallbackListener&lt;WebMap&gt; callback = new CallbackListener&lt;WebMap&gt;() {
	 *		@Override
	 * 		public void onError(Throwable arg0) {
	 * 		}
	 * 		@Override
	 * 		public void onCallback(WebMap arg0) {
	 * 			mapView.addMap(arg0);
	 * 		}
	 * };
	 * WebMap.newInstance(webmapUrl, null, callback);
	 * </pre>
	 * 
	 * @param url
	 *            URL to a web map or web app.
	 * @param credentials
	 *            Credentials with which to access the URL.
	 * @param listener
	 *            an asynchronous callback.
	 */
	public static void newInstance(final URL url, final UserCredentials credentials, final CallbackListener<WebMap> listener) {
		try {
			SharedExecutors.boundedPool.execute(new Runnable() {
				@Override
				public final void run() {
					try {
						final String urlDecoded = decodeUrl(url);

						String token = null;
						// A token in the URL is set on the given credentials. A null credentials
						// object then throws NullPointerException, which reaches onError.
						if (urlDecoded.contains("token=")) 
							token = getQueryParameter(urlDecoded, "token=");
						if (token != null) {
							final String referer = getQueryParameter(urlDecoded, "referer=");
							credentials.setUserToken(token, referer);
						}
						final PortalItem item = fetchItemFromUrl(urlDecoded, credentials);
						if (listener != null) {
							listener.onCallback((item == null) ? null : new WebMap(item));
						}
					} catch (Throwable e) {
						if (listener != null)
							listener.onError(e);
					}
				}
			});
		} catch (RejectedExecutionException ree) {
			if (listener != null)
				listener.onError(ree);
		}
	}

	/**
	 * Asynchronously instantiate a new webmap from a URL. The <code>username</code> and <code>password</code>
	 * are ignored if the URL contains a token.
	 * <p>
	 * The following code snippet shows how to create web map asynchronously and display it in a <code>MapView</code>.
	 * </p>
	 * 
	 * <pre class="prettyprint">
	 * URL webmapUrl = URL();
	 * CallbackListener&lt;WebMap&gt; callback = new CallbackListener&lt;WebMap&gt;() {
	 *		@Override
	 * 		public void onError(Throwable arg0) {
	 * 		}
	 * 		@Override
	 * 		public void onCallback(WebMap arg0) {
	 * 			mapView.addMap(arg0);
	 * 		}
	 * };
	 * WebMap.newInstance(webmapUrl, "user", "pass", callback);
	 * </pre>
	 * 
	 * @param url
	 *            URL to a web map or web app.
	 * @param username
	 *            Username for credentials.
	 * @param password
	 *            Password for credentials.
	 * @param listener
	 *            an asynchronous callback.
	 */
	public static void newInstance(final URL url, final String username,
			final String password, final CallbackListener<WebMap> listener) {
		try {
			SharedExecutors.boundedPool.execute(new Runnable() {
				@Override
				public final void run() {
					try {
						String urlDecoded = decodeUrl(url);
						final boolean tokenValid = urlDecoded.contains("token=");
						String token = null;
						if (tokenValid) 
							token = getQueryParameter(urlDecoded, "token=");
						UserCredentials credentials = null;
						// Username and password are used only when no token is present and both
						// are non-empty. Otherwise the portal gets null credentials.
						if (token == null) {
							if (username != null && !username.equals("") && password != null && !password.equals("")) {
								credentials = new UserCredentials();
								credentials.setUserAccount(username, password);
							}
						} else {
							credentials = new UserCredentials();
							credentials.setUserToken(token, getQueryParameter(urlDecoded, "referer="));
						}
						final PortalItem item = fetchItemFromUrl(urlDecoded, credentials);
						if (listener != null) {
							listener.onCallback((item == null) ? null : new WebMap(item));
						}
					} catch (Throwable e) {
						if (listener != null)
							listener.onError(e);
					}
				}
			});
		} catch (RejectedExecutionException ree) {
			if (listener != null)
				listener.onError(ree);
		}
	}

	/**
	 * Gets the application properties associated with the web map.
	 * @return application properties, or null if none exists associated with this Web Map
	 */
	public String getApplicationPropertiesJson() {
		return this.applicationProperties;
	}

	/**
	 * Gets the base map of the web map.
	 * @return the base map of the web map.
	 */
	public BaseMap getBaseMap() {
		return this.baseMap;
	}

	/**
	 * Gets the bookmarks associated with the web map.  
	 * 
	 * @return The bookmarks associated with the web map.
	 */
	public List getBookmarks() {
		return this.bookmarks;
	}

	/**
	 * Gets the credentials that were used to connect to the Web Map when it was created, otherwise null.
	 * @return the credentials that were used to connect to the Web Map when it was created, otherwise null.
	 */
	public UserCredentials getCredentials() {
		// Null when the web map was built without a portal.
		if (this.item == null || this.item.portal == null)
			return null;
		return this.item.portal.getCredentials();
	}

	/**
	 * Gets the initial map extent from the portal item of the web map.
	 * @return the initial extent, or null if the web map has no portal item.
	 */
	public Envelope getInitExtent() {
		return (this.item == null) ? null : this.item.getExtent();
	}

	/**
	 * Gets the operation layers in the web map.
	 * @return The operation layers in the web map.
	 */
	public List getOperationalLayers() {
		return this.operationalLayers;
	}

	/**
	 * Gets all queries that are associated with the web map.
	 * @return All queries associated with the web map.
	 */
	public List getPredefinedQueries() {
		return this.predefinedQueries;
	}

	/**
	 * Gets the version of the web map.
	 * @return the version of the web map.
	 */
	public String getVersion() {
		return this.version;
	}
}

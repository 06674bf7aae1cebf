package com.esri.android.map.bing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.TiledServiceLayer.TileInfo;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.bing.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.codehaus.jackson.JsonParser;

/**
 * Tiled layer over Bing Maps imagery. Tile URLs are built from the service metadata, so getTile
 * works only after createHandler has stored it.
 */
public class BingMapsLayer extends TiledServiceLayer{
	
	/*
	 * Full extent of the Bing Maps tiling scheme in Web Mercator (EPSG:3857).
	 */
	public final static double BING_MAPS_XMIN =-2.003750834278E7;
	public final static double BING_MAPS_YMIN = -2.003750834278E7;
	public final static double BING_MAPS_XMAX = 2.003750834278E7;
	public final static double BING_MAPS_YMAX = 2.0037508342787E7;
	
	/**
	 * Each level halves the one before it, e.g. 78271.517 / 2 = 39135.758 for level 1. This array
	 * must keep the same length and order as scales, since TileInfo takes resolutions.length as
	 * its level count.
	 */
	private final static double[] resolutions = {//23
			78271.5169639999,//0
			39135.7584820001,//1
			19567.8792409999,//2
			9783.93962049996,//3
			4891.96981024998,//4
			2445.98490512499,//5
			1222.99245256249,//6
			611.49622628138,//7
			305.748113140558,//8
			152.874056570411,//9
			76.4370282850732,//10
			38.2185141425366,//11
			19.1092570712683,//12
			9.55462853563415,//13
			4.77731426794937,//14
			2.38865713397468,//15
			1.19432856685505,//16
			0.597164283559817,//17
			0.298582141647617,//18
			0.149291070823808,//19
			0.074645535411904,//20
			0.037322767705952,//21
			0.018661383985268//22
	};
	
	/**
	 * Scale per level, halving like resolutions, e.g. 295828763.8 / 2 = 147914381.9.
	 */
	private final static double[] scales = {//23 
		295828763.795777,
		147914381.897889,
		73957190.948944,
		36978595.474472,
		18489297.737236,
		9244648.868618,
		4622324.434309,
		2311162.217155,
		1155581.108577,
		577790.554289,
		288895.277144,
		144447.638572,
		72223.819286,
		36111.909643,
		18055.954822,
		9027.977411,
		4513.988705,
		2256.994353,
		1128.497176,
		564.248588,
		282.124294,
		141.062147,
		70.531074
	};
	
	public enum MapStyle {
		AERIAL("Aerial"),
		AERIAL_WITH_LABELS("AerialWithLabels"),
		ROAD("Road");
		
		String label;
		
		private MapStyle(String aLabel){
			label = aLabel;
		}
		
		/**
		 * Only exact, case-sensitive labels match. Null or unknown text returns null.
		 */
		public final static MapStyle fromString(String str){
			return ((str == null) ? null : (
					"Aerial".equals(str) ? AERIAL :
					"AerialWithLabels".equals(str) ? AERIAL_WITH_LABELS :
					"Road".equals(str) ? ROAD : null
					)
			);
		}
		
		@Override
		public final String toString(){
			return label;
		}
	}
	
	/*
	 * Base URL for the Bing Maps REST imagery metadata service
	 */
	private static String apiVersion = "V1";
	private static String baseUrl = "https://dev.virtualearth.net/REST/" + apiVersion + "/Imagery/Metadata/";
	/*
	 * Style of the underlying map
	 */
	private MapStyle mapStyle = MapStyle.ROAD;
	/*
	 * Bing Map version
	 */
	private String mapVersion = "v1";
	/*
	 * Culture put into the tile URL
	 */
	private String culture = "en-US";
	private String appId = null;
	private BingMapsResult metadata;
	private URL logoUrl;
	private static Bitmap logoBitmap;

	private static ByteArrayInputStream logoStream;
	
	
	public BingMapsLayer(String bingApplicationId, MapStyle style){
		this(bingApplicationId, style, true);
	}
	
	public BingMapsLayer(String bingApplicationId, MapStyle style, boolean autoInit){
		super(baseUrl);
		appId  = bingApplicationId;
		mapStyle = style;
		// Default locale "en_US" becomes "en-US".
		culture = Locale.getDefault().toString().replace('_', '-');
		//save extra flag to indicate layer's source
		isBingMap = true;
		// When autoInit is false, nothing is submitted here. A rejected submission is only logged,
		// and the layer stays uninitialized.
		if(autoInit){
			/*
			 * Initialize the layer on the service executor.
			 */
			try {
				getServiceExecutor().submit(new Runnable(){
					public void run() {
						initLayer();
					} });
			} catch (RejectedExecutionException e) {
				Log.e("ArcGIS", "initialization of the layer failed.", e);
			} 
		}
	}
	
	/**
	 * LinkedHashMap keeps "mv" before "key" in the request. A null or blank key throws a checked
	 * Exception, passed on unwrapped by rethrow.
	 */
	private Map buildRequestParams() {
		try {
			if(appId == null || appId.trim().length() == 0){
				throw new Exception("No Bing Maps application ID defined, unable to create the layer.");
			}
			
			Map params = new LinkedHashMap();
			params.put("mv", mapVersion);
			params.put("key", appId);
			
			return params;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	@SuppressWarnings({ "deprecation", "unused" })
	private void loadLogo(){
		InputStream stream = null;
		try{
			if(getLogoUrl() != null){
				stream = getLogoUrl().openStream();
				int read = -1;
				byte[] buf = new byte[1024];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				while((read = stream.read(buf))!=-1){
					bos.write(buf, 0, read);
				}//while
				byte[] array = bos.toByteArray();

				logoStream = new ByteArrayInputStream(array);

			}
		}catch(IOException e){
			Log.e("ArcGIS", "Error while trying to load the Bing logo.",e);
		}finally{
			if(stream!=null){
				try{
					stream.close();
				}catch(IOException e){
					Log.e("ArcGIS", "Error while trying to load the Bing logo.",e);
				}
			}
		}
	}
	
	ResponseListener responseListener = new ResponseListener(){
		@Override
		public boolean onResponseInterception(HttpResponse httpResponse) {
			Header[] responseHeaders = httpResponse.getHeaders("X-VE-Tile-Info");
			if(responseHeaders != null && responseHeaders.length > 0){
				// Only the first X-VE-Tile-Info header is checked, ignoring case. true is returned
				// only for "no-tile"; a missing header counts as a normal tile.
				return "no-tile".equalsIgnoreCase(responseHeaders[0].getValue());
			}
			//respond as normal if tile was retrieved.
			return false;
		}
	};
	
	/**
	 * A null mapStyle fails here with a NullPointerException. Any failure is rethrown to the
	 * caller unchanged.
	 */
	void createHandler() {
		try {
			//retrieve...
			JsonParser json = JsonRequestHandler.requestJson(
					baseUrl + mapStyle.toString(),
					buildRequestParams(),
					null
					);

			//and handle
			Response response = new Response(BingMapsResult.class);
			response.fromJson(json);

			if(response.getResults() == null || response.getResults().isEmpty()){
				throw new Exception("No Bing Maps information retrieved, unable to create the layer.");
			}

			// Only the first result is used.
			metadata = (BingMapsResult) response.getResults().get(0);
			//and remember the URL
			setUrl(metadata.getImageUrl());

			
			logoUrl = response.getBrandLogoUri();
			loadLogo();
			
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Gets the Bing Application ID used or {@code null} if none.
	 * @return The Bing Application ID used or {@code null} if none.
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * Returns the logo corresponding to the specific service (or {@code null} if none) with the right dimensions.<br>
	 * Note that the logo is only returned once properly retrieved from the logo service and decoded. If these calls have not completed yet, the
	 * method will return {@code null}. The logo is retrieved during the initialization of the layer.
	 * @param width The width of the desired Bing logo.
	 * @param height The height of the desired Bing logo.
	 * @return The logo corresponding ot the specific service.
	 */
	public Bitmap getBingLogo(int width, int height){
		// Decodes once: the stream is closed and cleared afterwards, so later calls return the
		// cached static bitmap whatever size they ask for. Sizes of 1 or less skip decoding and
		// return whatever is cached, possibly null.
		if(logoBitmap  == null && logoStream != null && (width > 1 && height > 1)){
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.outHeight = height;
			options.outWidth = width;
			options.inPurgeable = true;
			Bitmap decoded = BitmapFactory.decodeStream(logoStream,null,options);
			logoBitmap = (decoded == null) ? null : Bitmap.createScaledBitmap(decoded, width, height, true);
			try{
				logoStream.close();
			}catch(IOException e){
				Log.e("ArcGIS", "Error while trying to close.", e);
			}
			logoStream = null;
		}
		
		return logoBitmap;
	}

	/**
	 * Returns the user's culture variable (e.g. "en-US").
	 * @return The user's culture variable.
	 */
	public String getCulture() {
		return culture;
	}

	/**
	 * Returns the logo Url or {@code null} if none.
	 * @return The logo Url or {@code null} if none.
	 */
	public URL getLogoUrl() {
		return logoUrl;
	}

	/**
	 * Returns the {@code BingMapsLayer.MapStyle} used.
	 * @return The {@code BingMapsLayer.MapStyle} used.
	 */
	public MapStyle getMapStyle() {
		return mapStyle;
	}

	/**
	 * Returns the Bing Maps map version used.
	 * @return The Bing Maps map version used.
	 */
	public String getMapVersion() {
		return mapVersion;
	}

	/**
	 * Builds the tile URL from the culture, a subdomain and the quadkey, and fetches the tile.
	 */
	@Override
	public byte[] getTile(int level, int col, int row) {
		try {
			
			String tilePath = metadata.getImageUrl().replaceFirst("\\{culture\\}", culture);
			// At least one subdomain is required.
			if(metadata.getImageUrlSubdomains() == null || metadata.getImageUrlSubdomains().length == 0){
				throw new Exception("No subdomains have been retrieved: the tile URL cannot be constituted!");
			}
			// Tiles of the same row always go to the same subdomain.
			int mod = row % metadata.getImageUrlSubdomains().length;
			tilePath = tilePath.replaceFirst("\\{subdomain\\}", metadata.getImageUrlSubdomains()[mod]);
			
			/*
			 * QuadKey computation: one digit per level, the column bit adds 1
			 * and the row bit adds 2.
			 */
			double x = col;
			double y = row;
						            				            				
			String quadKey = "";
			// Yields level + 1 digits, high bit first. E.g. level 1, col 3, row 1: bit 2 gives 1,
			// bit 1 gives 1+2=3, so "13".
			for (int i = level + 1; i > 0; i--){
				int digit = 0;
				int digitNum = (1 << (i - 1));

				if (((int) x & digitNum) != 0)
					digit++;

				if (((int) y & digitNum) != 0)
							digit += 2;

				quadKey += digit;
			}
			tilePath = tilePath.replaceFirst("\\{quadkey\\}", quadKey);

			return HttpRequestHandler.requestBytes(tilePath, null, null, responseListener);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public void initLayer() {
		if(getID() == 0){
			//create the native peer
			nativeHandle = create();
		}
		// The native peer could not be created, so no metadata is requested.
		if(getID() == 0){
			changeStatus(STATUS.fromInt(-1000));
			Log.e("ArcGIS", "url =" + getUrl());
			return;
		}else{
			try {
				/*
				 * Retrieve the metadata from the Bing Maps service and set the
				 * layer's properties from it.
				 */
				createHandler();
				/*
				 * Web Mercator (auxiliary sphere).
				 */
				setDefaultSpatialReference(SpatialReference.create(102100));
				setFullExtent(new Envelope(
						BING_MAPS_XMIN, BING_MAPS_YMIN, BING_MAPS_XMAX, BING_MAPS_YMAX
				));

				setTileInfo(new TileInfo(
						new Point(BING_MAPS_XMIN, BING_MAPS_YMAX), 
						scales, 
						resolutions, resolutions.length, 
						96,//DPI, pixel per inch
						metadata.getImageWidth(),//Pixels in (as X)
						metadata.getImageHeight()//Pixels in "Y"
						));
				super.initLayer();
			} catch (Exception e) {				
				// Errors are not Exceptions and are not caught here.
				changeStatus(STATUS.fromInt(-1005));
				Log.e("ArcGIS", "Bing map url =" + getUrl(), e);
				return;
			}
		}
	}
	
	/**
	 * Requests an update of the underlying service metadata and clears the tiles,
	 * if the layer is initialized.
	 */
	public void refresh(){
		// Does nothing unless the layer is initialized. Failures are logged, and the old metadata
		// and tiles stay in place.
		try {
			getServiceExecutor().submit(
					new Runnable(){
						public void run() {
							if(isInitialized()){
								try{
									createHandler();
									clearTiles();
								}catch(Exception e){
									Log.e("ArcGIS","Re-initialization of the layer failed.",e);
								}
							}
						} });
		} catch (RejectedExecutionException e) {
			Log.e("ArcGIS", "Re-initialization of the layer failed.", e);
		}
	}

	/**
	 * Credentials are ignored; the layer authenticates with appId only.
	 */
	@Override
	public void reinitializeLayer(UserCredentials newCredentials) {
		//no special use of credentials required. Use api key instead.
	}
	
	/**
	 * Updates the layer's key and reinitializes the layer.
	 * @param bingApplicationId
	 */
	public  void reinitializeLayer(String bingApplicationId) {
		// The key is stored before the base reinitialization runs.
		appId = bingApplicationId;
		super.reinitializeLayer(null);
	}

	/**
	 * Sets the application ID (the "bingApplicationKey" as referred by Bing).
	 * @param appId The application ID (the "bingApplicationKey" as referred by Bing).
	 */
	public void setAppId(String appId) {
		// Not validated here; a blank key fails at the next metadata request.
		this.appId = appId;
	}

	/**
	 * Updates the user's regional culture variable. Values shorter than two characters are ignored,
	 * other values are not validated.
	 * @param culture The regional culture variable (e.g. "en-US") to update the Layer Culture.
	 */
	public void setCulture(String culture) {
		if(culture != null && culture.length() > 1){
			this.culture = culture;
		}
	}

	
	/**
	 * Changes the Map style requested to Bing Maps.
	 * @param style The new style to the underlying maps.
	 */
	public void setMapStyle(MapStyle style) {
		// Takes effect only at the next metadata request (initialization or refresh).
		mapStyle = style;
	}

	/**
	 * Updates the Bing map version.
	 * @param mapVersion The new Bing map version (e.g. "v1")
	 */
	public void setMapVersion(String mapVersion) {
		this.mapVersion = mapVersion;
	}

	/*
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}

package com.esri.android.map.event;

import com.esri.core.io.EsriErrorCode;
import com.esri.core.io.EsriSecurityException;

import java.io.Serializable;

/**
 * Listener base interface that monitor the status of layers and MapView
 * initialization.
 */
public interface OnStatusChangedListener extends Serializable{

	public class EsriStatusException extends Exception implements
			EsriErrorCode {

		private static final long serialVersionUID = 1L;

		/**
		 * Layer/MapView Initialization failed.
		 */
		public static final int INIT_FAILED = -1000;

		/**
		 * Layer/MapView Initialization failed due to Bad URL exception
		 */
		public static final int INIT_FAILED_BAD_URL = -4000;

		/**
		 * Layer/MapView spatial reference not compatible.
		 */
		public static final int SPATIAL_REFERENCE_INVALID = -4010;

		/**
		 * ArcGISTiledMapServiceLayer initialization failed.
		 */
		public static final int INIT_FAILED_ARCGIS_TILE_LAYER = -1001;

		/**
		 * ArcGISDynamicMapServiceLayer initialization failed.
		 */
		public static final int INIT_FAILED_ARCGIS_DYNAMIC_LAYER = -1002;

		/**
		 * ArcGISImageServiceLayer initialization failed.
		 */
		public static final int INIT_FAILED_ARCGIS_IMAGE_LAYER = -1003;

		/**
		 * ArcGISFeatureLayer initialization failed.
		 */
		public static final int INIT_FAILED_ARCGIS_FEATURE_LAYER = -1004;

		/**
		 * BingMapsLayer initialization failed.
		 */
		public static final int INIT_FAILED_BING_LAYER = -1005;

		/**
		 * GraphicsLayer initialization failed.
		 */
		public static final int INIT_FAILED_GRAPHICS_LAYER = -1006;

		/**
		 * OpenStreetMapLayer initialization failed.
		 */
		public static final int INIT_FAILED_OSM_LAYER = -1007;

		/**
		 * KmlLayer initialization failed.
		 */
		public static final int INIT_FAILED_KML_LAYER = -1008;

		/**
		 * Raster layer initialization failed.
		 */
		public static final int INIT_FAILED_RASTER_LAYER = -1009;

		/**
		 * MapView initialization failed.
		 */
		public static final int INIT_FAILED_MAPVIEW = -2000;

		/**
		 * MapView initialization failed because of base layer initialization
		 * failed
		 */
		public static final int INIT_FAILED_MAPVIEW_BASE_LAYER = -2001;

		/**
		 * WebMap loading failed.
		 */
		public static final int INIT_FAILED_WEBMAP = -3000;

		/**
		 * One of the WebMap layers is unsupported. Loading Failed
		 */
		public static final int INIT_FAILED_WEBMAP_UNSUPPORTED_LAYER = -3001;

		/**
		 * Attempting to add an unsupported layer toLayers in MapView.
		 */
		public static final int INIT_FAILED_UNSUPPORTED_LAYER = -3002;

		/**
		 * A layer cannot be loaded into the map.
		 */
		public static final int INIT_FAILED_LAYER_LOADING = -3010;

		/**
		 * STATUS.getValue reads this field directly as well as through getCode.
		 */
		int code;

		public EsriStatusException(int code) {
			super(messageFor(code));
			this.code = code;
		}

		/**
		 * Codes without a case yield an empty message. These include INIT_FAILED_BAD_URL and the
		 * OSM, KML and raster codes.
		 */
		static final String messageFor(int code) {
			String string = "";
			switch (code) {
			case INIT_FAILED:
				string = "The layer or MapView cannot be initialized.";
				break;
			case INIT_FAILED_ARCGIS_TILE_LAYER:
				string = "The ArcGISTiledMapServiceLayer cannot be initialized.";
				break;
			case INIT_FAILED_ARCGIS_DYNAMIC_LAYER:
				string = "The ArcGISDynamicMapServicelayer cannot be initialized.";
				break;
			case INIT_FAILED_ARCGIS_IMAGE_LAYER:
				string = "The ArcGISImageServiceLayer cannot be initialized.";
				break;
			case INIT_FAILED_ARCGIS_FEATURE_LAYER:
				string = "The ArcGISFeaturelayer cannot be initialized.";
				break;
			case INIT_FAILED_BING_LAYER:
				string = "The BingMapslayer cannot be initialized.";
				break;
			case INIT_FAILED_GRAPHICS_LAYER:
				string = "The GraphicsLayer cannot be initialized.";
				break;
			case INIT_FAILED_MAPVIEW_BASE_LAYER:
				string = "The base layer of the MapView cannot be initialized.";
				break;
			case INIT_FAILED_MAPVIEW:
				string = "The MapView cannot initialized.";
				break;
			case INIT_FAILED_WEBMAP:
				string = "The MapView cannot be initialized with given WebMap URL.";
				break;
			case INIT_FAILED_WEBMAP_UNSUPPORTED_LAYER:
				string = "The MapView cannot be initialized with given WebMap URL, one of the WebMap Layer is unsupported.";
				break;
			// These two codes share one message.
			case SPATIAL_REFERENCE_INVALID:
			case INIT_FAILED_LAYER_LOADING:
				string = "The layer cannot be loaded into the map as the spatial reference of the layer is not compatible with the spatial reference of the map.";
				break;
			case INIT_FAILED_UNSUPPORTED_LAYER:
				string = "A layer cannot be loaded into the map due to being an unsupported type.";
				break;
			default:
			}
			return string;
		}

		@Override
		public int getCode() {
			return code;
		}

		@Override
		public String getDescription() {
			// The description is the message built by messageFor, so it is empty for codes that
			// method does not list.
			return this.getMessage();
		}

		@Override
		public String toString() {
			return "EsriStatusException [code:" + code + ", Message:"
					+ this.getMessage() + "]";
		}

	}

	/**
	 * Events allowed to call from a layer
	 */
	public enum STATUS {

		/**
		 * A layer/MapView was initialized.
		 */
		INITIALIZED(0),

		/**
		 * A new layer was loaded into the map.
		 */
		LAYER_LOADED(1),

		/**
		 * A new layer loading failed.
		 */
		LAYER_LOADING_FAILED(2),

		/**
		 * Layer/MapView Initialization failed.
		 */
		INITIALIZATION_FAILED(EsriStatusException.INIT_FAILED);

		final int value;
		EsriErrorCode error;

		/**
		 * Codes from -1 to -9999 get an EsriStatusException and codes below -10000 get an
		 * EsriSecurityException. -10000 and non-negative codes get no error, so
		 * INITIALIZATION_FAILED starts with EsriStatusException(-1000).
		 */
		private STATUS(final int status) {
			value = status;
			if (value < 0) {
				if (value > -10000) {
					error = new EsriStatusException(value);
				} else if (value < -10000) {
					error = new EsriSecurityException(value);
				} else
					error = null;
			}
		}

		/**
		 * Retrieves the STATUS object using the integer specified.
		 * 
		 * @param value
		 *            the corresponding status value
		 * @return the corresponding STATUS object of the integer provided.
		 */
		public static STATUS fromInt(int value) {
			switch (value) {
			case 0:
				return INITIALIZED;
			case 1:
				return LAYER_LOADED;
			case 2:
				return LAYER_LOADING_FAILED;
			}
			// Any negative code returns the single shared INITIALIZATION_FAILED constant with its
			// error field replaced. Every holder of that constant then sees the latest error. For
			// example, fromInt(-4000) attaches EsriStatusException(-4000), and exactly -10000
			// attaches null.
			if (value < 0) {
				STATUS status = STATUS.INITIALIZATION_FAILED;
				if (value > -10000) {
					EsriStatusException error = new EsriStatusException(value);
					status.error = error;
				} else if (value < -10000) {
					EsriSecurityException error = new EsriSecurityException(
							value);
					status.error = error;
				} else {
					status.error = null;
				}
				return status;
			}
			// Positive values above 2 have no STATUS.
			return null;
		}

		/**
		 * Retrieves the STATUS object using the integer specified.
		 * 
		 * @param value
		 *            the corresponding status value
		 * @return the corresponding STATUS object of the integer provided.
		 */
		public static STATUS fromInt(int value, EsriErrorCode error) {
			// For values above 2, fromInt returns null and the next line throws
			// NullPointerException. The given error replaces whatever fromInt attached, and this
			// includes the shared 0, 1 and 2 constants.
			STATUS status = fromInt(value);
			status.error = error;
			return status;
		}

		/**
		 * Returns the error object attached to this STATUS, or null if there
		 * is none.
		 * 
		 * @return the error object, or null.
		 */
		public final EsriErrorCode getError() {
			return error;
		}

		/**
		 * Returns the specific error code if this is
		 * {@link STATUS#INITIALIZATION_FAILED} with an error attached, else
		 * the value of this STATUS.
		 * 
		 * @return the corresponding numeric value of this object.
		 */
		public final int getValue() {
			// Only INITIALIZATION_FAILED reports its error's code, for example -4000 after
			// fromInt(-4000). With a null error, as after fromInt(-10000), it returns -1000. An
			// error that is not an EsriStatusException is cast to EsriSecurityException, so any
			// other EsriErrorCode type throws ClassCastException here.
			if (error != null && this == STATUS.INITIALIZATION_FAILED) {
				if (error instanceof EsriStatusException) {
					EsriStatusException esriStatusException = (EsriStatusException) error;
					return esriStatusException.code;
				} else {
					EsriSecurityException securityException = (EsriSecurityException) error;
					return securityException.getCode();
				}
			}

			return value;
		}
	}

	/**
	 * Called when the status of a layer or MapView changes.
	 * 
	 * @param source
	 *            The object fired the event.
	 * @param status
	 *            The {@link STATUS} of the layer or MapView fired the event.
	 */
	public void onStatusChanged(Object source, final STATUS status);
}

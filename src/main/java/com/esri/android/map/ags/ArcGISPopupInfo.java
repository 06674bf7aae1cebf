package com.esri.android.map.ags;

import android.util.Log;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Geometry;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.portal.WebMapPopupInfo;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * <p>
 * Represents popup information for a map service layer or a feature layer.
 * </p>
 */
public class ArcGISPopupInfo extends PopupInfo {

	/**
	 * Null until setLayer or fetchLayerInfo supplies it. Until then most getters return null,
	 * getLayerId returns -1 and isHasAttachments returns true.
	 */
	LayerServiceInfo layerServiceInfo;
	/**
	 * Set from a webmap popup info. getLayerUrl does not read this field; it returns the URL
	 * stored in layerServiceInfo.
	 */
	String layerUrl;
	boolean webMapFeatureCollection = false;
	
	/**
	 * Constructor for creating popup info for layer built into a map or
	 * an existing popup info.
	 * @param existingPopupInfo An existing PopupInfo
	 */
	public ArcGISPopupInfo(final PopupInfo existingPopupInfo) {
		super(existingPopupInfo);
	}

	/**
	 * Constructor for creating popup info for layer built from a portal (webmap).
	 * @param existingPopupInfo An existing PopupInfo
	 */
	public ArcGISPopupInfo(final WebMapPopupInfo existingPopupInfo) {
		super(existingPopupInfo.getPopupInfo());
		layerUrl = existingPopupInfo.getLayerUrl();
	}
	
	/**
	 * Gets a symbol based on renderer for the given graphic.
	 *
	 * @param graphic
	 * @return If renderer is null,it will return null
	 */
	public Symbol createSymbolFromGraphic(final Graphic graphic){
		final Renderer renderer = getRenderer();
		// Returns null when there is no renderer or no graphic.
		if (renderer != null && graphic != null){
			return renderer.getSymbol(graphic);
		}
		return null;
	}

	/**
	 * Gets a symbol for a given template.
	 *
	 * @param template An existing template.
	 * @return If renderer is null,it will return null
	 */
	public Symbol createSymbolFromTemplate(final FeatureTemplate template){
		// Puts the template's prototype into a new graphic so the renderer picks the symbol; a
		// null template passes null in place of a prototype.
		return createSymbolFromGraphic(new Graphic(null, null, template == null ? null:template.getPrototype()));
	}
	
	/**
	 * Fetches layer information from server.  It will force the synchronous request and the 
	 * current thread will be blocked on request.
	 * @param url the url of the layer.
	 * @param userCredentials
	 * @deprecated
	 */
	@Deprecated
	public void fetchLayerInfo(String url, UserCredentials userCredentials) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException{
		// Blocks on the network call and replaces any info set earlier. On failure the exception
		// propagates and the previous info is kept.
		this.layerServiceInfo = new LayerServiceInfoTask(url, userCredentials).execute();
	}
	
  /**
   * Gets the display field.
   *
   * @return the display field.
   */
  public String getDisplayField() {
    if (layerServiceInfo == null){
      return null;
    }
    return layerServiceInfo.getDisplayField();
  }

  /**
   * Gets EditFieldsInfo property as defined for this PopupInfo.
   *
   * @return the editFieldsInfo.
   */
  public EditFieldsInfo getEditFieldsInfo() {
    if (layerServiceInfo == null){
      return null;
    }
    return layerServiceInfo.getEditFieldsInfo();
  }

  /**
   * Gets a Field object of the layer based on the field name. The name is
   * looked up in lower case.
   * @param fieldName the field name
   * @return  the Field class
   */
  public Field getField(String fieldName) {
    if (layerServiceInfo == null){
      return null;
    }
    // Lower-cases the name with the default locale before the lookup; a null fieldName throws
    // NullPointerException.
    return layerServiceInfo.getField(fieldName.toLowerCase());
  }
  
  /**
	 * Gets the fields from layer information.
	 * @return
	 */
	public Field[] getFields(){
		if (layerServiceInfo == null){
			return null;
		}
		return layerServiceInfo.getFields();
	}
	
  /**
   * Get the type of geometry of the layer.
   *
   * @return the geometryType.
   */
  public Geometry.Type getGeometryType() {
    if (layerServiceInfo == null){
      return null;
    }
    return layerServiceInfo.getGeometryType();
  }
  
	/**
	 * Get the id of the layer.
	 * @return
	 */
	public int getLayerId(){
		if (layerServiceInfo == null){
			return -1;
		}
		return layerServiceInfo.getId();
	}
	
  /**
   * Get the name of the layer.
   *
   * @return the name.
   */
  public String getLayerName() {
    if (layerServiceInfo == null){
      return null;
    }
    return layerServiceInfo.getName();
  }

	/**
	 * Get the URL associated with the layer.
	 * @return
	 */
	public String getLayerUrl(){
		if (layerServiceInfo == null){
			return null;
		}
		return layerServiceInfo.getURL();
	}

  /**
   * Returns the name of the field in the layer that contains the unique identifier for each feature.
   *
   * @return the objectIdField.
   */
  public String getObjectIdField() {
    if (layerServiceInfo == null){
      return null;
    }
    return layerServiceInfo.getObjectIdField();
  }
  
	/**
	 * Gets the renderer of the layer
	 * @return
	 */
	public Renderer getRenderer(){
		// Checks each link of the chain for null before returning the renderer.
		if (layerServiceInfo != null && layerServiceInfo.getDrawingInfo() != null && 
				layerServiceInfo.getDrawingInfo().getRenderer() != null){
			try {
				return layerServiceInfo.getDrawingInfo().getRenderer();
			} catch (ClassCastException e) {
				// A ClassCastException here is logged and null is returned instead.
				Log.e("ArcGIS", "The symbol cannot be created.", e);
			}
		}
		return null;
	}
	
	/**
	 * Retrieves the FeatureType from the PopupInfo with the given typeId.
	 *
	 * @return A FeatureType object with the given ID or null if a type with the given ID doesn't exist
	 */
	public FeatureType getType(final String typeId){
		if (layerServiceInfo == null){
			return null;
		}
		return layerServiceInfo.getSubType(typeId);
	}
	
	/**
	 * Gets the typeId attribute from PopupInfo.
	 *
	 * @return The name of the typeId attribute or null if PopupInfo doesn't have this attribute.
	 */
	public String getTypeIdField(){
		if (layerServiceInfo == null){
			return null;
		}
		return layerServiceInfo.getTypeIdField();
	}
	
	/**
	 * Gets a copy of the feature types.
	 *
	 * @return Array of feature type objects, or null if there are none
	 */
	public FeatureType[] getTypes(){
		FeatureType[] types = null;
		if (this.layerServiceInfo == null){
			return null;
		}
		if (this.layerServiceInfo.getSubTypes() != null){
			// A new array is filled so callers can change its slots without touching the info's
			// array; the FeatureType objects themselves are shared. The result is null when the
			// info has no subtypes.
			types = new FeatureType[this.layerServiceInfo.getSubTypes().length];
			System.arraycopy(this.layerServiceInfo.getSubTypes(), 0, types, 0, this.layerServiceInfo.getSubTypes().length);
		} 
		return types;
	}

  /**
   * Checks if the layer has attachments.
   *
   * @return True if the layer has attachments.
   */
  public boolean isHasAttachments() {
    // Without layer info this reports true.
    if (layerServiceInfo == null){
      return true;
    }
    return layerServiceInfo.isHasAttachments();
  }
  
	/**
	 * Gets a flag indicating this layer is a feature collection linked from ArcGIS Portal WebMap.
	 *
	 * @return True if the layer is a feature collection in a Web Map.
	 */
	public boolean isWebMapFeatureCollection(){
		return this.webMapFeatureCollection;
	}

	/**
   * Sets the corresponding layer information defined in LayerServiceInfo
   * @param layerServiceInfo the LayerServiceInfo to set
   */
  public void setLayer(LayerServiceInfo layerServiceInfo) {
    this.layerServiceInfo = layerServiceInfo;
  }
  
	/**
	 * Set the flag to indicate if this layer is a feature collection 
	 * linked from webmap.
	 *
	 * @param isWebMapFeatureCollection
	 */
	public void setWebMapFeatureCollection(final boolean isWebMapFeatureCollection){
		// Only sets a flag; it changes no other state in this class.
		this.webMapFeatureCollection = isWebMapFeatureCollection;
	}
}

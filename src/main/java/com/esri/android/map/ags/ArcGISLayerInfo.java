package com.esri.android.map.ags;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Legend;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * <p>
 * Represents layer metadata returned by a map service. The metadata provide
 * information about the layer's type, min and max scale, legend information
 * etc.
 * </p>
 */
public class ArcGISLayerInfo implements Serializable{

  private static final long serialVersionUID = 1L;
 
  /**
   * Fields are package-private so that fromJson and other classes in this package can fill them
   * directly.
   */
  int id;
  String name;
  
  boolean visible;
  ArcGISLayerInfo parentLayer;
  
  double minScale = 0;
  double maxScale = 0;
  /**
   * Final and initialized here, so the list is never null; sublayers are appended through
   * addLayer.
   */
  final ArrayList layers = new ArrayList();
  
  boolean showLegend = true;
  
  String layerType;
  List legend;
  
  LayerServiceInfo layerServiceInfo;
	
  /**
	 * Creates a new ArcGISLayerInfo instance.
	 *
	 */
	public ArcGISLayerInfo(){
	}
	
	/**
	 * Creates a new ArcGISLayerInfo instance with the specified layer name and layer id.
	 * @param name
	 * @param id
	 */
	public ArcGISLayerInfo(String name, int id){
		this.name = name;
		this.id = id;
	}
	
	/**
	 * Creates a new ArcGISLayerInfo instance with the specified layer name and layer id, and 
	 * its parentLayer.
	 * @param name
	 * @param id
	 * @param parent
	 */
	public ArcGISLayerInfo(String name, int id, ArcGISLayerInfo parent){
		this.name = name;
		this.id = id;
		this.parentLayer = parent;
	}

  /**
   * Returns the showLegend flag of the topmost ancestor of the given layer.
   */
  private boolean isRootShowLegend(ArcGISLayerInfo layerInfo) {
    // Follows parent links up to the root; the loop ends only if the parent chain has no cycle.
    ArcGISLayerInfo parent = layerInfo.getParentLayer();
    while (parent != null){
      layerInfo = parent;
      parent = layerInfo.getParentLayer();
    }
    return layerInfo.showLegend;
  }
  
	/**
	 * Creates a new ArcGISLayerInfo instance from a json.
	 * @param jsonParser json parser
	 * @return the layer info, or null if the parser is not at the start of an object
	 * @throws JsonParseException
	 */
	public static ArcGISLayerInfo fromJson(JsonParser jsonParser) throws JsonParseException, IOException {
		ArcGISLayerInfo layerInfo = null;
		// Returns null without consuming anything when the parser is not positioned on the start
		// of an object.
		if (!JsonUtils.isStartObject(jsonParser)) {
			return null;
		}

		layerInfo = new ArcGISLayerInfo();
		
		// Each pass reads a field name, then advances to its value. Unrecognized fields are
		// skipped with skipChildren, so nested objects or arrays are consumed whole.
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String field = jsonParser.getCurrentName();
			jsonParser.nextToken();
			if ("layerId".equals(field)) {
				layerInfo.id = jsonParser.getIntValue();
			} else if ("layerName".equals(field)) {
				layerInfo.name = jsonParser.getText();
			} else if ("layerType".equals(field)) {
			  layerInfo.layerType = jsonParser.getText();
			} else if ("minScale".equals(field)) {
			  layerInfo.minScale = jsonParser.getDoubleValue();
			} else if ("maxScale".equals(field)) {
			  layerInfo.maxScale = jsonParser.getDoubleValue();
			} else if ("legend".equals(field)) {
			  
			  List legends = null;
			  legends = new ArrayList();
			  
			  // A legend value that is not an array still yields an empty list rather than null.
			  if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {// #start same as [ tag
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						  legends.add(Legend.fromJson(jsonParser));
					}
				} 
			  layerInfo.setLegend(legends);
				
			} else {
				jsonParser.skipChildren();
			}
		}
		
		return layerInfo;
	}
	
	void setMinScale(double minScale){
	  this.minScale = minScale;
	}
	
	void addLayer(ArcGISLayerInfo layerInfo){
	  this.layers.add(layerInfo);
	}
	  
	void setMaxScale(double maxScale){
	  this.maxScale = maxScale;
	}

	/**
	 * Gets the layer's id.
	 * @return
	 */
	public int getId() {
		return id;
	}

	/**
   * Gets the corresponding layer information defined in LayerServiceInfo
   * @return LayerServiceInfo
   */
  public LayerServiceInfo getLayerServiceInfo() {
    return this.layerServiceInfo;
  }

  /**
	 * Gets the sublayers if any. If the layer is a leaf layer, it will return
	 * an empty array.
	 * @return
	 */
	public ArcGISLayerInfo[] getLayers() {
	  if (this.layers == null){
	    return null;
	  }
	  // Returns a new array on each call; it is empty for a leaf layer.
	  return (ArcGISLayerInfo[])layers.toArray(new ArcGISLayerInfo[0]);
	}
	
	/**
	 * Gets the list of legends of this layer.
	 * @return
	 */
	public List getLegend() {
		return legend;
	}

	/**
	 * Gets the maxScale for the scale range of the layer.
	 * @return
	 */
	public double getMaxScale() {
		return maxScale;
	}

	/**
	 * Gets the minScale for the scale range of the layer.
	 * @return
	 */
	public double getMinScale() {
		return minScale;
	}

	/**
	 * Gets the layer's name.
	 * @return
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return the parentLayer
	 */
	public ArcGISLayerInfo getParentLayer() {
	  return this.parentLayer;
	}

	/**
	 * Returns if the layer can show legend information. A sublayer shows it only
	 * if its topmost ancestor does too.
	 * @return
	 */
	public boolean isShowLegend() {
	  if (getParentLayer() != null){
	    // The sublayer's own flag and its root's flag must both be true; intermediate ancestors
	    // are not consulted.
	    return isRootShowLegend(getParentLayer()) & showLegend;
	  }
	  return showLegend;
	}

	/**
	 * Gets the layer visibility.
	 * @return
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @param legend the legend to set
	 */
	public void setLegend(List legend) {
	  this.legend = legend;
	}
	
	/**
	 * Sets the layer visibility
	 * @param visible
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public String toString(){
		// Reports the layer's own showLegend flag, not the inherited result of isShowLegend.
		return "ArcGISLayerInfo [name=" + name + ", id=" + id + ", visible="
				+ visible + ", minScale=" + minScale + ", maxScale="
				+ maxScale + ",isShowLegend=" + showLegend + "]";
	}
}

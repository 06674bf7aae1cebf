package com.esri.android.map.ogc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.HttpRequestHandler;

import java.util.List;
import java.util.Map;

/**
 * Describes one layer of a WMS service. Only this package creates and fills instances.
 */
public class WMSLayerInfo {

	/**
	 * The WMS layer sub layers.
	 */
	private List subLayers =null;
	/** The WMS name. */
	private String name =null;
	/** The WMS title. */
	private String title =null;
	/** The WMS legend URL. */
	private String legendUrl =null;
	
	/** The WMS spatial extent. */
	private Envelope extent =null;
	
	/** The WMS spatial reference. */
	private SpatialReference spatialReference = null;
	
	/** 
	 * Construct an empty WMSLayerInfo.
	 *
	 */
	WMSLayerInfo(){
	}

	/**
	 * Sets the extent.
	 * 
	 * @param aEnvelope
	 *          the aEnvelope to set
	 */
	void setExtent(Envelope aEnvelope) {
		this.extent = aEnvelope;
	}

	/**
	 * Sets the spatialReference.
	 * 
	 * @param aSpatialReference
	 *          the aSpatialReference to set
	 */
	void setSpatialReference(SpatialReference aSpatialReference) {
		this.spatialReference = aSpatialReference;
	}
	
	/**
	 * Sets the name.
	 * 
	 * @param aName
	 *          the aName to set
	 */
	void setName(String aName) {
		this.name = aName;
	}

	/**
	 * Sets the subLayers.
	 * 
	 * @param aSubLayers
	 *          the aSubLayers to set
	 */
	void setSubLayers(List aSubLayers) {
		this.subLayers = aSubLayers;
	}

	/**
	 * Sets the title.
	 * 
	 * @param aTitle
	 *          the aTitle to set
	 */
	void setTitle(String aTitle) {
		this.title = aTitle;
	}

	/**
	 * Sets the legendUrl.
	 * 
	 * @param aLegendUrl
	 *          the aLegendUrl to set
	 */
	void setLegendUrl(String aLegendUrl) {
		this.legendUrl = aLegendUrl;
	}	
	
	/**
	 * Equality covers only sublayers, name and title. Extent, legend URL and spatial reference are
	 * ignored. Comparing sublayers recurses through the child infos.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof WMSLayerInfo)) {
			return false;
		}
		
		WMSLayerInfo other = (WMSLayerInfo)obj;
		if (subLayers == null) {
			if (other.subLayers != null) {
				return false;
			}
		} else if (!subLayers.equals(other.subLayers)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (this.title == null) {
			if (other.title != null) {
				return false;
			}
		} else if (!this.title.equals(other.title)) {
			return false;
		}
		return true;
	}

	/**
	 * Gets the extent.
	 * 
	 * @return the extent
	 */
	public Envelope getExtent() {
		return this.extent;
	}

	/**
	 * Gets the legendURL.
	 * 
	 * @return the legendURL
	 */
	public String getLegendURL() {
		return this.legendUrl;
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return the spatialReference
	 */
	public SpatialReference getSpatialReference() {
		return this.spatialReference;
	}
	
	/**
	 * Gets the subLayers.
	 * 
	 * @return the subLayers
	 */
	public List getSubLayers() {
		return this.subLayers;
	}

	/**
	 * Gets the title.
	 * 
	 * @return the title
	 */
	public String getTitle() {
		return this.title;
	}
	
	/**
	 * Uses the same three fields as equals, so equal infos hash alike.
	 */
	public int hashCode() {
		int result = 1;
		result = 31 * result + (this.subLayers == null ? 0 : this.subLayers.hashCode());
		result = 31 * result + (this.name == null ? 0 : this.name.hashCode());
		result = 31 * result + (this.title == null ? 0 : this.title.hashCode());
		return result;
	}

	/**
	 * Downloads and decodes the legend on the calling thread. A null or empty URL returns null.
	 */
	public Bitmap retrieveLegendImage() {
		String legendURL = getLegendURL();
		if(legendURL == null || legendURL.length() == 0){
			return null;
		}
		try {
			byte[] imgBytes =HttpRequestHandler.getBytes(legendURL, (Map) null);
			// decodeByteArray returns null when the bytes are not a decodable image.
			return BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
		} catch (Exception e) {
			// Any download or decode failure surfaces as this unchecked exception, and the
			// original cause is not attached.
			throw new RuntimeException("Fails to retrive legend image");
		}
	}
}

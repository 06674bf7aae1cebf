package com.esri.core.internal.tasks.wms;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A class holding the information about a WMS extracted from a capabilities doc.
 * <br>WMS vendors are not required to provide bounding boxes for all layers; in this case 
 * you can call findEnvelope to find the envelope of any layer from the WMS capabilities model.
 * 
 * @see WmsGetCapabilitiesTask
 *
 */
public class WmsCapabilities {
	public static final String VERSION_1_1_1 = "1.1.1";

	public static final String VERSION_1_3_0 = "1.3.0";

	public static final String VERSION_1_1_0 = "1.1.0";

	public static final String VERSION_1_0_0 = "1.0.0";
	private BoundingBox boundingBox;

	private String name;

	private String title;

	private String abstractText;

	private String version;

	private String onlineResource;

	/**
	 * Holds only top-level layers; nested layers are reached through their parents' children.
	 */
	private List layers = new ArrayList();

	private List keywords = null;

	private ArrayList formats = new ArrayList();

	/**
	 * Cache filled on the first getAllLayers call and replaced by setAllLayers.
	 */
	private List allLayers = null;

	/**
	 * Finds the envelope of the given layer from the WMS Capabilities document.
	 * <br>
	 * Falls back to the geographic boxes of the layer and then to its children.
	 * 
	 * @param lyr Layer to search.
	 * @param layerName Spatial reference code matched against the layer's bounding boxes
	 * @param sr Spatial reference in which the envelope will be needed
	 * @param version WMS version of the document
	 * @return the envelope, or null if none is found
	 */
	public Envelope findEnvelope(Layer2 lyr, String layerName, SpatialReference sr, String version) {
		Envelope rv = null;
		if (layerName == null)
			return rv;
		if (lyr != null) {
			if (lyr.getBoundingBoxes() != null
					&& lyr.getBoundingBoxes().size() > 0) {
				// See if can get box in this spatial reference
				Iterator itr = lyr.getBoundingBoxes().iterator();
				while (itr != null && itr.hasNext()) {
					BoundingBox bb = (BoundingBox) itr.next();
					// The SRS string must match exactly. A matching box is returned in x/y order,
					// swapped when the version and code call for it.
					if (layerName.equals(bb.getSrs())) {
						if (BoundingBox.isAxisSwapped(version, layerName))
							rv = BoundingBox.swapAxes(bb.getEnvelope());
						else
							rv = bb.getEnvelope();
						return rv;
					}
				}

			}
			// A layer with its own geographic box never consults its children.
			if (lyr.getLatLonBox() != null)
				rv = (Envelope) GeometryEngine.project(lyr.getLatLonBox()
						.getEnvelope(), SpatialReference.create(4326), sr);
			else if (lyr.getGeographicBox() != null)
				rv = (Envelope) GeometryEngine.project(lyr.getGeographicBox()
						.getEnvelope(), SpatialReference.create(4326), sr);
			else if (lyr.getChildren() != null && lyr.getChildren().size() > 0) {
				Iterator itr = lyr.getChildren().iterator();
				// Returns the first child, in document order, that has an envelope.
				while (itr != null && itr.hasNext()) {
					Layer2 chlyr = (Layer2) itr.next();
					Envelope chbbox = findEnvelope(chlyr, layerName, sr, version);
					if (chbbox != null)
						return chbbox;
				}
			}

		}

		return rv;
	}

	public String getOnlineResource() {
		return onlineResource;
	}

	public void setBoundingBox(BoundingBox boundingBox) {
		this.boundingBox = boundingBox;
	}

	void addLayer(Layer2 layer) {
		layers.add(layer);
	}

	public void setOnlineResource(String onlineResource) {
		this.onlineResource = onlineResource;
	}

	public void setAllLayers(List allLayers) {
		this.allLayers = allLayers;
	}

	public BoundingBox getBoundingBox() {
		return boundingBox;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setKeywords(List keywords) {
		this.keywords = keywords;
	}

	/**
	 * Get the bounding box of the whole document
	 * 
	 * @return the envelope of the document, or null if there is no bounding box
	 */
	public Envelope getEnvelope() {
		Envelope rv = null;
		if (boundingBox != null ) {
			String srs = boundingBox.getSrs();
		// Returns x/y order, swapping when the version and SRS call for it.
		if ( BoundingBox.isAxisSwapped(version, srs))
			rv = BoundingBox.swapAxes(boundingBox.getEnvelope());
		else
			rv = boundingBox.getEnvelope();
		}
		return rv;
	}

	public void setAbstractText(String abstractText) {
		this.abstractText = abstractText;
	}

	public List getAllLayers() {
		// Computed once from the layer names of each top-level layer; later changes to the layers
		// are not reflected.
		if (allLayers == null) {
			allLayers = new ArrayList();
			Iterator itr = layers.iterator();
			while (itr != null && itr.hasNext()) {
				allLayers.addAll(((Layer2) itr.next()).getLayerNames());
			}
		}
		return allLayers;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SpatialReference getSpatialReference() {
		if (boundingBox != null) {
			String srs = boundingBox.getSrs();
			if (srs != null) {
				int srid = BoundingBox.parseSrid(srs);
				// -1 means the SRS could not be parsed, and null is returned.
				if (srid != -1)
					return SpatialReference.create(srid);
			}
		}
		return null;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	void addFormat(String format) {
		formats.add(format);
	}

	public String getVersion() {
		return version;
	}

	public String getAbstractText() {
		return abstractText;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public List getLayers() {
		return layers;
	}

	public List getKeywords() {
		return keywords;
	}

	public List getFormats() {
		return formats;
	}
}

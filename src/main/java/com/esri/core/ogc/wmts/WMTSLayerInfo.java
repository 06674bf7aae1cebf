package com.esri.core.ogc.wmts;

import com.esri.core.internal.tasks.wms.BoundingBox;
import com.esri.core.ogc.ResourceUrlInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A Layer of a WMTS service: its identifier and title, styles, formats, bounding boxes, tile
 * matrix set links and resource URL templates.
 */
public class WMTSLayerInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	final WMTSServiceInfo serviceInfo;
	String identifier;
	String title;
	final List<WMTSStyle> styles = new ArrayList<WMTSStyle>();
	final List<String> formats = new ArrayList<String>();
	final List<BoundingBox> boundingBoxes = new ArrayList<BoundingBox>();
	final List<WMTSTileMatrixSetLink> tileMatrixSetLinks = new ArrayList<WMTSTileMatrixSetLink>();
	final List<ResourceUrlInfo> resourceUrls = new ArrayList<ResourceUrlInfo>();

	WMTSLayerInfo(WMTSServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	public WMTSServiceInfo getServiceInfo() {
		return serviceInfo;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The style marked as default, else the first style, else null.
	 */
	public WMTSStyle getDefaultStyle() {
		for (WMTSStyle style : styles) {
			if (style.isDefault)
				return style;
		}
		return styles.isEmpty() ? null : styles.get(0);
	}

	public List<String> getStyleIds() {
		List<String> ids = new ArrayList<String>();
		for (WMTSStyle style : styles)
			ids.add(style.identifier);
		return ids;
	}

	/**
	 * The image formats (MIME types) the layer's tiles come in.
	 */
	public List<String> getFormats() {
		return formats;
	}

	public List<WMTSTileMatrixSetLink> getTileMatrixSetLinks() {
		return tileMatrixSetLinks;
	}

	public WMTSTileMatrixSetLink getTileMatrixSetLinkById(String identifier) {
		for (WMTSTileMatrixSetLink link : tileMatrixSetLinks) {
			if (link.tileMatrixSetIdentifier != null
					&& link.tileMatrixSetIdentifier.equals(identifier))
				return link;
		}
		return null;
	}

	/**
	 * The resource URL of the given type ("tile") and format, or null.
	 */
	public ResourceUrlInfo getResourceUrlByTypeAndFormat(String resourceType, String format) {
		for (ResourceUrlInfo info : resourceUrls) {
			if (info.getResourceType() != null && info.getResourceType().equalsIgnoreCase(
					resourceType) && info.getFormat() != null && info.getFormat().equals(format))
				return info;
		}
		return null;
	}

	/**
	 * The layer's bounding box in the reference system with this id (the WGS84 box for 4326),
	 * or null.
	 */
	public BoundingBox getExtentByWkid(int wkid) {
		for (BoundingBox box : boundingBoxes) {
			if (BoundingBox.parseSrid(box.getSrs()) == wkid)
				return box;
		}
		return null;
	}
}

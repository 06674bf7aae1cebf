package com.esri.core.ogc.wmts;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A WMTS tile matrix set: the levels of one tiling scheme in one coordinate reference system.
 */
public class WMTSTileMatrixSet implements Serializable {
	private static final long serialVersionUID = 1L;

	String identifier;
	String supportedCRSCode;
	SpatialReference supportedCRS;
	Envelope extent;
	final List<WMTSTileMatrix> tileMatrices = new ArrayList<WMTSTileMatrix>();

	public String getIdentifier() {
		return identifier;
	}

	/**
	 * The spatial reference the set is in, or null when its code names no known id.
	 */
	public SpatialReference getSupportedCRS() {
		return supportedCRS;
	}

	/**
	 * The set's bounding box in its own reference system (x/y order), or null.
	 */
	public Envelope getExtent() {
		return extent;
	}

	public List<WMTSTileMatrix> getTileMatrices() {
		return tileMatrices;
	}
}

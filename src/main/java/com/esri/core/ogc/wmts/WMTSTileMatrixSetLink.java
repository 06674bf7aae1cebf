package com.esri.core.ogc.wmts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The link of a WMTS layer to a tile matrix set, with the limits of the tiles it has there.
 */
public class WMTSTileMatrixSetLink implements Serializable {
	private static final long serialVersionUID = 1L;

	String tileMatrixSetIdentifier;
	final List<WMTSTileMatrixLimits> limits = new ArrayList<WMTSTileMatrixLimits>();

	WMTSTileMatrixSetLink(String tileMatrixSetIdentifier) {
		this.tileMatrixSetIdentifier = tileMatrixSetIdentifier;
	}

	public String getTileMatrixSetIdentifier() {
		return tileMatrixSetIdentifier;
	}

	/**
	 * The limits for the tile matrix with this identifier, or null when the layer has none (all
	 * its tiles).
	 */
	public WMTSTileMatrixLimits getTileMatrixLimitsById(String identifier) {
		for (WMTSTileMatrixLimits limit : limits) {
			if (limit.tileMatrix != null && limit.tileMatrix.equals(identifier))
				return limit;
		}
		return null;
	}
}

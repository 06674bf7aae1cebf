package com.esri.core.ogc.wmts;

import java.io.Serializable;

/**
 * The tiles of one tile matrix a layer has: rows and columns from min to max, inclusive.
 */
public class WMTSTileMatrixLimits implements Serializable {
	private static final long serialVersionUID = 1L;

	String tileMatrix;
	int minTileRow;
	int maxTileRow = Integer.MAX_VALUE;
	int minTileCol;
	int maxTileCol = Integer.MAX_VALUE;

	public int getMinTileRow() {
		return minTileRow;
	}

	public int getMaxTileRow() {
		return maxTileRow;
	}

	public int getMinTileCol() {
		return minTileCol;
	}

	public int getMaxTileCol() {
		return maxTileCol;
	}
}

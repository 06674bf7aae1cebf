package com.esri.core.tasks.ags.geoprocessing;

/**
 * A raster layer parameter (GPRasterDataLayer); its value has the form of a GPRasterData.
 */
public class GPRasterDataLayer extends GPRasterData {

	private static final long serialVersionUID = 1L;

	public GPRasterDataLayer(String paramName) {
		super(paramName);
	}

	public GPRasterDataLayer(String paramName, String url, String format) {
		super(paramName, url, format);
	}

	@Override
	public String getDataType() {
		return "GPRasterDataLayer";
	}
}

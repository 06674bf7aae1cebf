/*
 * Holds the parameters of a WMS GetMap request and turns them into the query map that GetMapTask
 * sends. GetMapTask calls validate in its constructor before anything is sent.
 */
package com.esri.core.internal.tasks.wms;

import com.esri.core.geometry.Envelope;
import com.esri.core.internal.util.ArrayUtils;

import java.util.Map;

public class GetMapRequest extends WmsRequest {
	private static final long serialVersionUID = 1L;

	private String[] layers = null;
	private String srs;
	private Envelope extent;
	private int width = -1;
	private int height = -1;
	private boolean transparent;

	String format;

	public GetMapRequest(String version, String[] layers, String srs, Envelope extent, int width,
			int height, String format, boolean transparent) {
		super("GetMap");
		setVersion(version);

		// A null format falls back to image/png; an empty string is kept and later left out of the
		// parameters.
		if (format != null)
			this.format = format;
		else
			this.format = "image/png";
		this.layers = layers;
		this.srs = srs;
		setExtent(extent);

		setWidth(width);
		setHeight(height);
		this.transparent = transparent;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setExtent(Envelope extent) {
		this.extent = extent;
	}

	public String[] getLayers() {
		return layers;
	}

	public String getSrs() {
		return srs;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public Envelope getExtent() {
		return extent;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public Map generateRequestParams() {

		Map result = super.generateRequestParams();

		result.put("LAYERS", ArrayUtils.join(layers, ","));
		// Version 1.3.0 names the parameter CRS; every other version uses SRS.
		result.put("1.3.0".equals(version)?"CRS":"SRS", srs);
		// The axis order of the bounding box depends on the version and the CRS.
		result.put(
				"BBOX",
				String.format(
						"%s,%s,%s,%s",
						BoundingBox.isAxisSwapped(
								this.version,srs) ? 
						new Object[] { extent.getYMin(),	extent.getXMin(),
										extent.getYMax(),
										extent.getXMax() } : 
						new Object[] { extent.getXMin(),extent.getYMin(),
										extent.getXMax(),extent.getYMax() }

								));

		result.put("WIDTH", Integer.toString(width));
		result.put("HEIGHT", Integer.toString(height));
		result.put("TRANSPARENT", transparent ? "TRUE" : "FALSE");

		// One empty style per layer, joined by commas: three layers give two commas.
		StringBuilder bs = new StringBuilder("");
		for (int i = 1; i < layers.length; i++) {
			bs.append(",");
		}
		result.put("STYLES", bs.toString());

		if (format != null && format.length() > 0) {
			result.put("FORMAT", format);
		}
		return result;
	}

	@Override
	public boolean validate() {
		// Requires a non-empty version, at least one layer, an SRS and an extent. Width and height
		// may be zero but not negative, so the default -1 fails.
		if (getVersion() != null && getVersion().length() > 0) {
			if (layers != null && layers.length > 0) {
				if (srs != null) {
					if (extent != null) {
						if (width >= 0 && height >= 0)
							return true;
					}
				}
			}
		}
		return false;
	}

}

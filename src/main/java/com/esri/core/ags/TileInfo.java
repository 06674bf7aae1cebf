/*
 * Parses a cached service's tileInfo JSON into a plain holder that its getters expose. fromJson
 * walks the object's fields once, keeping rows, cols, dpi, origin, spatial reference and the lods
 * array, and skipping any other field along with its children. The lods become two parallel arrays
 * indexed by level.
 */
package com.esri.core.ags;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The tiling scheme of a cached service: the "tileInfo" object of a map service or of a web map
 * layer (tile size, dpi, format, origin, spatial reference and levels of detail).
 */
public class TileInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	int rows;
	int cols;
	int dpi;
	Point origin;
	SpatialReference spatialReference;
	/**
	 * scales[i] and resolutions[i] describe the same level; both stay null when the JSON has no
	 * "lods" field.
	 */
	double[] scales;
	double[] resolutions;

	/**
	 * Reads a tileInfo object, or returns null when the parser is not at one.
	 */
	public static TileInfo fromJson(JsonParser parser) throws IOException {
		if (!JsonUtils.isStartObject(parser))
			return null;
		TileInfo info = new TileInfo();
		// Each pass lands on a field name and the next call moves to its value, so every branch
		// must end on the value's last token for the next pass to find a name.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("rows".equals(name)) {
				info.rows = parser.getIntValue();
			} else if ("cols".equals(name)) {
				info.cols = parser.getIntValue();
			} else if ("dpi".equals(name)) {
				info.dpi = parser.getIntValue();
			} else if ("origin".equals(name)) {
				// A missing coordinate stays NaN rather than 0, e.g. {"x": 10} gives Point(10,
				// NaN).
				double x = Double.NaN, y = Double.NaN;
				if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						String coord = parser.getCurrentName();
						parser.nextToken();
						if ("x".equals(coord))
							x = parser.getDoubleValue();
						else if ("y".equals(coord))
							y = parser.getDoubleValue();
						else
							parser.skipChildren();
					}
					info.origin = new Point(x, y);
				} else
					parser.skipChildren();
			} else if ("spatialReference".equals(name)) {
				info.spatialReference = SpatialReference.fromJson(parser);
			} else if ("lods".equals(name)) {
				List<double[]> lods = new ArrayList<double[]>();
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						// Index 0 holds the scale and index 1 the resolution, each NaN if absent;
						// the outer nextToken has already stepped onto this level's START_OBJECT.
						double[] lod = new double[] { Double.NaN, Double.NaN };
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							String key = parser.getCurrentName();
							parser.nextToken();
							if ("scale".equals(key))
								lod[0] = parser.getDoubleValue();
							else if ("resolution".equals(key))
								lod[1] = parser.getDoubleValue();
							else
								parser.skipChildren();
						}
						lods.add(lod);
					}
				} else
					parser.skipChildren();
				// A "lods" value that is not an array still yields empty arrays, not null; two
				// levels with scales 1000 and 500 give scales [1000, 500] and resolutions in the
				// same order.
				info.scales = new double[lods.size()];
				info.resolutions = new double[lods.size()];
				for (int i = 0; i < lods.size(); i++) {
					info.scales[i] = lods.get(i)[0];
					info.resolutions[i] = lods.get(i)[1];
				}
			} else {
				parser.skipChildren();
			}
		}
		return info;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public Point getOrigin() {
		return origin;
	}

	public int getTileWidth() {
		return cols;
	}

	public int getTileHeight() {
		return rows;
	}

	public int getDpi() {
		return dpi;
	}

	public double[] getScales() {
		return scales;
	}

	public double[] getResolutions() {
		return resolutions;
	}
}

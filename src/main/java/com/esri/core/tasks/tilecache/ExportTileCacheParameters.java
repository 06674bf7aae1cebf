/*
 * Turns a tile cache export request into the form-style parameters a map service's export job is
 * submitted with (generateRequestParams), and into a JSON object that fromJson reads back so a
 * saved job can be resumed. The level values in _levels are read as ids, resolutions or scales
 * according to _exportBy, and the area of interest is written together with _spatialReference.
 * equals and hashCode compare every request value, with the area compared by its geometry JSON
 * text. validate is the gate RequestAndPollTileCacheTask checks before it submits anything.
 */
package com.esri.core.tasks.tilecache;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * What a tile cache export asks for: a tile package or a compact cache, the levels (by level id,
 * resolution or scale), and the area, an extent or a polygon.
 */
public class ExportTileCacheParameters extends ActionInput {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults give a tile package of levels chosen by id, with no area (the whole service extent)
	 * and no compression settings.
	 */
	private boolean _createAsTilePackage = true;
	private ExportBy _exportBy = ExportBy.ID;
	private double[] _levels;
	private Geometry _areaOfInterest;
	private SpatialReference _spatialReference;
	private boolean _optimizeTilesForSize;
	/**
	 * -1 means no quality is set; generateRequestParams then sends none.
	 */
	private int _compressionQuality = -1;

	public ExportTileCacheParameters() {
	}

	/**
	 * Levels as the service reads them: "0,1,2" for level ids, the values as given otherwise.
	 */
	String levelsToString() {
		if (_levels == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < _levels.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			// With ID the cast drops any fraction, so {0.0, 1.0, 2.0} gives "0,1,2" and 3.9 gives
			// "3"; resolutions and scales keep their double text, so 0.5 stays "0.5".
			if (_exportBy == ExportBy.ID) {
				sb.append((long) _levels[i]);
			} else {
				sb.append(_levels[i]);
			}
		}
		return sb.toString();
	}

	@Override
	public Map generateRequestParams() {
		// LinkedHashMap keeps the parameters in the order they are put.
		Map params = new LinkedHashMap();
		params.put("f", "json");
		params.put("tilePackage", String.valueOf(_createAsTilePackage));
		params.put("exportBy", _exportBy.getValue());
		String levels = levelsToString();
		if (levels != null) {
			params.put("levels", levels);
		}
		if (_areaOfInterest != null) {
			String geometryJson = GeometryEngine.geometryToJson(_spatialReference, _areaOfInterest);
			// An envelope goes out as a plain extent; any other geometry is wrapped as a feature
			// set with one feature, for example {"features":[{"geometry":{"rings":...}}]}.
			if (_areaOfInterest instanceof Envelope) {
				params.put("exportExtent", geometryJson);
			} else {
				params.put("areaOfInterest", "{\"features\":[{\"geometry\":" + geometryJson + "}]}");
			}
		} else {
			// With no area the service is asked for its default extent.
			params.put("exportExtent", "DEFAULT");
		}
		if (_optimizeTilesForSize) {
			params.put("optimizeTilesForSize", "true");
			// The quality is sent only alongside optimizeTilesForSize and only when it is 0 or
			// more.
			if (_compressionQuality >= 0) {
				params.put("compressionQuality", String.valueOf(_compressionQuality));
			}
		}
		return params;
	}

	@Override
	public boolean validate() {
		return _levels != null && _levels.length > 0;
	}

	/**
	 * Writes the parameters in the form fromJson reads (kept for resuming a job).
	 */
	public String toJson() throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator jg = JsonUtils.createGenerator(writer);
		jg.writeStartObject();
		jg.writeBooleanField("tilePackage", _createAsTilePackage);
		jg.writeStringField("exportBy", _exportBy.getValue());
		JsonUtils.writeDoubleArrayField(jg, "levels", _levels);
		if (_areaOfInterest != null) {
			jg.writeFieldName("areaOfInterest");
			jg.writeRawValue(GeometryEngine.geometryToJson(_spatialReference, _areaOfInterest));
		}
		jg.writeBooleanField("optimizeTilesForSize", _optimizeTilesForSize);
		// The quality is written even when it is -1, so fromJson restores the unset marker.
		jg.writeNumberField("compressionQuality", _compressionQuality);
		jg.writeEndObject();
		jg.close();
		return writer.toString();
	}

	/**
	 * Reads what toJson wrote; the parser sits on (or just before) the object.
	 */
	public static ExportTileCacheParameters fromJson(JsonParser parser) throws IOException {
		if (!JsonUtils.isStartObject(parser))
			return null;
		ExportTileCacheParameters params = new ExportTileCacheParameters();
		// Each pass starts on a field name; the nextToken call below moves onto its value.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("tilePackage".equals(name)) {
				params._createAsTilePackage = parser.getBooleanValue();
			} else if ("exportBy".equals(name)) {
				params._exportBy = ExportBy.fromString(parser.getText());
			} else if ("levels".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				ArrayList<Double> levels = new ArrayList<Double>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					levels.add(parser.getDoubleValue());
				}
				params._levels = new double[levels.size()];
				for (int i = 0; i < params._levels.length; i++) {
					params._levels[i] = levels.get(i);
				}
			} else if ("areaOfInterest".equals(name) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
				MapGeometry mapGeometry = JsonUtils.readMapGeometry(parser);
				if (mapGeometry != null) {
					params._areaOfInterest = mapGeometry.getGeometry();
					// The spatial reference is taken from the geometry object, since toJson writes
					// no separate member for it.
					params._spatialReference = mapGeometry.getSpatialReference();
				}
			} else if ("optimizeTilesForSize".equals(name)) {
				params._optimizeTilesForSize = parser.getBooleanValue();
			} else if ("compressionQuality".equals(name)) {
				params._compressionQuality = parser.getIntValue();
			} else {
				// skipChildren passes over a whole nested object or array, so unknown members
				// don't upset the loop.
				parser.skipChildren();
			}
		}
		return params;
	}

	/**
	 * Built from the values, so the same request gives the same recovery folder in every run.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (_createAsTilePackage ? 1231 : 1237);
		// The value string is hashed rather than the enum constant, because a String hash is fixed
		// by its characters while an enum's identity hash can change from run to run.
		result = prime * result + _exportBy.getValue().hashCode();
		result = prime * result + Arrays.hashCode(_levels);
		// The spatial reference only counts here through the area's JSON; when there is no area it
		// is ignored, as it is in equals.
		result = prime * result + (_areaOfInterest == null ? 0
				: GeometryEngine.geometryToJson(_spatialReference, _areaOfInterest).hashCode());
		result = prime * result + (_optimizeTilesForSize ? 1231 : 1237);
		result = prime * result + _compressionQuality;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ExportTileCacheParameters))
			return false;
		ExportTileCacheParameters other = (ExportTileCacheParameters) obj;
		if (_createAsTilePackage != other._createAsTilePackage || _exportBy != other._exportBy
				|| !Arrays.equals(_levels, other._levels) || _optimizeTilesForSize != other._optimizeTilesForSize
				|| _compressionQuality != other._compressionQuality)
			return false;
		if (_areaOfInterest == null)
			return other._areaOfInterest == null;
		// Areas are equal only when their JSON text matches, so the same shape written with a
		// different vertex order counts as different.
		return other._areaOfInterest != null
				&& GeometryEngine.geometryToJson(_spatialReference, _areaOfInterest).equals(
						GeometryEngine.geometryToJson(other._spatialReference, other._areaOfInterest));
	}

	/**
	 * How the levels are given.
	 */
	public static enum ExportBy {
		ID("LevelID"), RESOLUTION("Resolution"), SCALE("Scale");

		private final String _value;

		private ExportBy(String value) {
			_value = value;
		}

		public String getValue() {
			return _value;
		}

		static ExportBy fromString(String value) {
			for (ExportBy exportBy : values()) {
				// The comparison ignores case, so "levelid" matches ID.
				if (exportBy._value.equalsIgnoreCase(value))
					return exportBy;
			}
			// An unknown or null value falls back to ID.
			return ID;
		}
	}
}

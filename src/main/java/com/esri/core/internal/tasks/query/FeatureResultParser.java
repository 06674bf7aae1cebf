package com.esri.core.internal.tasks.query;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;

/**
 * Reads a feature set's JSON (a query's or a statistics query's answer) into a FeatureResult
 * holding its features, fields, display field, object id field, spatial reference and geometry
 * type.
 */
public final class FeatureResultParser {

	private FeatureResultParser() {
	}

	/**
	 * Null or empty JSON, or JSON that is no object, gives null.
	 */
	@SneakyThrows
	public static FeatureResult fromJson(String json) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		JsonParser parser = JsonUtils.createParserFromString(json);
		try {
			FeatureSet featureSet = FeatureSet.fromJson(parser);
			return featureSet == null ? null : new ParsedFeatureResult(featureSet);
		} finally {
			parser.close();
		}
	}

	/**
	 * The features of a parsed feature set, in their order.
	 */
	static final class ParsedFeatureResult extends FeatureResult {
		private final List<Object> features;

		ParsedFeatureResult(FeatureSet featureSet) {
			Graphic[] graphics = featureSet.getGraphics();
			features = graphics == null ? Collections.emptyList()
					: Collections.unmodifiableList(Arrays.asList((Object[]) graphics));
			setFields(featureSet.getFields());
			setDisplayFieldName(featureSet.getDisplayFieldName());
			setObjectIdFieldName(featureSet.getObjectIdFieldName());
			setSpatialReference(featureSet.getSpatialReference());
			setGeometryType(featureSet.getGeometryType());
			setExceededTransferLimit(featureSet.isExceededTransferLimit());
		}

		@Override
		public long featureCount() {
			return features.size();
		}

		@Override
		public Iterator<Object> iterator() {
			return features.iterator();
		}
	}
}

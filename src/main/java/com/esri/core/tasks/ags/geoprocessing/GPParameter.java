package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * A geoprocessing parameter: its name, its GP data type and its value. Each kind reads its value
 * from the service's JSON and writes it back as the request parameter the service expects.
 */
public abstract class GPParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _paramName;

	protected GPParameter(String paramName) {
		_paramName = paramName;
	}

	public String getParamName() {
		return _paramName;
	}

	public void setParamName(String paramName) {
		_paramName = paramName;
	}

	/**
	 * The GP data type name, e.g. "GPString".
	 */
	public abstract String getDataType();

	/**
	 * The value as sent in a request: plain text for the simple kinds, JSON text for the others.
	 */
	public abstract String generateValueParams() throws IOException;

	/**
	 * Sets the value from its JSON form.
	 */
	abstract void readValue(JsonNode value) throws IOException;

	/**
	 * Reads a parameter from JSON. A result resource holds {"paramName", "dataType", "value"}; a
	 * default value of a task description holds the value object only, and its kind is then told
	 * by its fields. The parser sits on (or just before) the object and ends on its END_OBJECT.
	 */
	public static GPParameter createFromJson(JsonParser parser) throws IOException {
		if (!JsonUtils.isStartObject(parser))
			return null;
		JsonNode node = JsonUtils.readTree(parser);
		if (node == null || !node.isObject())
			return null;

		GPParameter param;
		JsonNode value;
		if (node.has("dataType") && node.has("value")) {
			param = create(node.get("dataType").getTextValue(), node.get("paramName") == null ? null
					: node.get("paramName").getTextValue());
			value = node.get("value");
		} else {
			param = createFromShape(node);
			value = node;
		}
		if (param != null && value != null && !value.isNull()) {
			param.readValue(value);
		}
		return param;
	}

	/**
	 * The parameter kind for a GP data type name; names are matched as GPTaskInfo matches them,
	 * the longer names first.
	 */
	static GPParameter create(String dataType, String paramName) {
		if (dataType == null)
			return new GPString(paramName);
		if (dataType.contains("GPBoolean"))
			return new GPBoolean(paramName);
		if (dataType.contains("GPDataFile"))
			return new GPDataFile(paramName);
		if (dataType.contains("GPDate"))
			return new GPDate(paramName);
		if (dataType.contains("GPDouble"))
			return new GPDouble(paramName);
		if (dataType.contains("GPFeatureRecordSetLayer"))
			return new GPFeatureRecordSetLayer(paramName);
		if (dataType.contains("GPLinearUnit"))
			return new GPLinearUnit(paramName);
		if (dataType.contains("GPLong"))
			return new GPLong(paramName);
		if (dataType.contains("GPMapImage"))
			return new GPMapImage(paramName);
		if (dataType.contains("GPRasterDataLayer"))
			return new GPRasterDataLayer(paramName);
		if (dataType.contains("GPRasterData"))
			return new GPRasterData(paramName);
		if (dataType.contains("GPRecordSet"))
			return new GPRecordSet(paramName);
		return new GPString(paramName);
	}

	/**
	 * The kind of a bare value object, from the fields it holds.
	 */
	static GPParameter createFromShape(JsonNode node) {
		if (node.has("distance") && node.has("units"))
			return new GPLinearUnit(null);
		if (node.has("mapImage") || node.has("href"))
			return new GPMapImage(null);
		if (node.has("features")) {
			if (node.has("geometryType") || node.has("spatialReference"))
				return new GPFeatureRecordSetLayer(null);
			return new GPRecordSet(null);
		}
		if (node.has("url") || node.has("itemID")) {
			if (node.has("format"))
				return new GPRasterData(null);
			return new GPDataFile(null);
		}
		return null;
	}

	@Override
	public String toString() {
		String value;
		try {
			value = generateValueParams();
		} catch (IOException e) {
			value = e.getMessage();
		}
		return getDataType() + " " + _paramName + " = " + value;
	}
}

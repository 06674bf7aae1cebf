/*
 * Holds the description of one service layer or table, filled by a single streaming pass over its
 * JSON object. fromJson walks the object's keys, stores the values it knows and skips the rest; it
 * can also write over an existing instance, so keys missing from the JSON keep that instance's
 * values. readIds and readId turn the several shapes of layer references into plain id lists. The
 * getters hand back the stored values, and getField and getSubType search the stored arrays in
 * order. MapServiceInfo.readLayers uses fromJson for each entry of a service's layer array and
 * then sets the URL.
 */
package com.esri.core.ags;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.map.TimeInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The description of one layer or table of a map or feature service: the JSON of its REST
 * resource ("<service url>/<layer id>"), or one entry of a map service's "layers" array.
 */
public class LayerServiceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 when the JSON has no "id" key.
	 */
	int id = -1;
	String name;
	String type;
	String description;
	String copyrightText;
	String version;
	String url;
	int parentLayerId = -1;
	List<Integer> subLayerIds;
	/**
	 * Starts true, so a layer whose JSON omits the key counts as visible.
	 */
	boolean defaultVisibility = true;
	double minScale;
	double maxScale;
	MapGeometry extent;
	Geometry.Type geometryType;
	String displayField;
	Field[] fields;
	String typeIdField;
	FeatureType[] subTypes;
	List templates;
	DrawingInfo drawingInfo;
	boolean hasAttachments;
	LayerServiceCapabilities capabilities;
	String objectIdField;
	String globalIdField;
	String definitionExpression;
	TimeInfo timeInfo;
	EditFieldsInfo editFieldsInfo;
	OwnershipBasedAccessControlForFeatures ownershipBasedAccessControlForFeatures;
	/**
	 * Starts true, so geometry updates count as allowed unless the JSON says false.
	 */
	boolean allowGeometryUpdates = true;

	public LayerServiceInfo() {
	}

	/**
	 * Reads a layer object. Returns null when the parser is not at (or, for a fresh parser, does
	 * not start with) an object.
	 */
	public static LayerServiceInfo fromJson(JsonParser parser) throws IOException {
		// Passing null makes the two-argument form fill a new instance.
		return fromJson(parser, null);
	}

	/**
	 * Reads a layer object on top of the given info: fields present in the JSON replace its
	 * values, the others are kept. With a null info a new one is filled.
	 */
	public static LayerServiceInfo fromJson(JsonParser parser, LayerServiceInfo info)
			throws IOException {
		if (!JsonUtils.isStartObject(parser))
			return null;
		// With an existing info nothing is reset first, so a key present in an earlier read but
		// absent now keeps its earlier value.
		LayerServiceInfo result = info == null ? new LayerServiceInfo() : info;
		// On each pass the current token is a field name, and nextToken moves onto its value.
		// Every branch must leave the parser on that value's last token. If a nested object or
		// array were left unread, the next nextToken would land inside it and its keys would be
		// read as the layer's keys.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("id".equals(name)) {
				result.id = parser.getIntValue();
			} else if ("name".equals(name)) {
				result.name = parser.getText();
			} else if ("type".equals(name)) {
				result.type = parser.getText();
			} else if ("description".equals(name)) {
				result.description = parser.getText();
			} else if ("copyrightText".equals(name)) {
				result.copyrightText = parser.getText();
			} else if ("currentVersion".equals(name)) {
				result.version = parser.getText();
			} else if ("parentLayerId".equals(name)) {
				result.parentLayerId = parser.getIntValue();
			} else if ("parentLayer".equals(name)) {
				// The layer resource names its parent as {"id": .., "name": ..}, or null.
				result.parentLayerId = -1;
				// For {"id": 3, "name": "Roads"} this gives [3], so parentLayerId becomes 3.
				List<Integer> parent = readIds(parser);
				if (parent != null && !parent.isEmpty())
					result.parentLayerId = parent.get(0).intValue();
			} else if ("subLayerIds".equals(name) || "subLayers".equals(name)) {
				// Both keys are stored the same way: [4, 5] and [{"id": 4}, {"id": 5}] both give
				// [4, 5].
				result.subLayerIds = readIds(parser);
			} else if ("defaultVisibility".equals(name)) {
				result.defaultVisibility = parser.getBooleanValue();
			} else if ("minScale".equals(name)) {
				result.minScale = parser.getDoubleValue();
			} else if ("maxScale".equals(name)) {
				result.maxScale = parser.getDoubleValue();
			} else if ("extent".equals(name)) {
				// A value that is not an object, such as null, is skipped and leaves any earlier
				// extent in place.
				if (parser.getCurrentToken() == JsonToken.START_OBJECT)
					result.extent = JsonUtils.readMapGeometry(parser);
				else
					parser.skipChildren();
			} else if ("geometryType".equals(name)) {
				result.geometryType = JsonUtils.parseGeometryType(parser.getText());
			} else if ("displayField".equals(name)) {
				result.displayField = parser.getText();
			} else if ("fields".equals(name)) {
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					List<Field> list = new ArrayList<Field>();
					// Each Field.fromJson call must leave the parser on the last token of its
					// entry, or the END_ARRAY check would fire inside an entry.
					while (parser.nextToken() != JsonToken.END_ARRAY)
						list.add(Field.fromJson(parser));
					// The new array replaces any earlier one as a whole; it is not merged.
					result.fields = list.toArray(new Field[0]);
				} else
					parser.skipChildren();
			} else if ("typeIdField".equals(name)) {
				result.typeIdField = parser.getText();
			} else if ("types".equals(name)) {
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					List<FeatureType> list = new ArrayList<FeatureType>();
					while (parser.nextToken() != JsonToken.END_ARRAY)
						list.add(FeatureType.fromJson(parser));
					result.subTypes = list.toArray(new FeatureType[0]);
				} else
					parser.skipChildren();
			} else if ("templates".equals(name)) {
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					List list = new ArrayList();
					while (parser.nextToken() != JsonToken.END_ARRAY)
						list.add(FeatureTemplate.fromJson(parser));
					result.templates = list;
				} else
					parser.skipChildren();
			} else if ("drawingInfo".equals(name)) {
				if (parser.getCurrentToken() == JsonToken.START_OBJECT)
					result.drawingInfo = DrawingInfo.fromJson(parser);
				else
					parser.skipChildren();
			} else if ("hasAttachments".equals(name)) {
				result.hasAttachments = parser.getBooleanValue();
			} else if ("capabilities".equals(name)) {
				// Goes through setCapabilities so the text is parsed into flags: "Query,Update"
				// turns on only query and update.
				result.setCapabilities(parser.getText());
			} else if ("objectIdField".equals(name)) {
				result.objectIdField = parser.getText();
			} else if ("globalIdField".equals(name)) {
				result.globalIdField = parser.getText();
			} else if ("definitionExpression".equals(name)) {
				result.definitionExpression = parser.getText();
			} else if ("timeInfo".equals(name)) {
				if (parser.getCurrentToken() == JsonToken.START_OBJECT)
					result.timeInfo = TimeInfo.fromJson(parser);
				else
					parser.skipChildren();
			} else if ("editFieldsInfo".equals(name)) {
				if (parser.getCurrentToken() == JsonToken.START_OBJECT)
					result.editFieldsInfo = EditFieldsInfo.fromJson(parser);
				else
					parser.skipChildren();
			} else if ("ownershipBasedAccessControlForFeatures".equals(name)) {
				if (parser.getCurrentToken() == JsonToken.START_OBJECT)
					result.ownershipBasedAccessControlForFeatures = OwnershipBasedAccessControlForFeatures
							.fromJson(parser);
				else
					parser.skipChildren();
			} else if ("allowGeometryUpdates".equals(name)) {
				result.allowGeometryUpdates = parser.getBooleanValue();
			} else {
				// On a scalar skipChildren does nothing, because the value is already consumed; on
				// an object or array it jumps to the matching end token.
				parser.skipChildren();
			}
		}
		return result;
	}

	/**
	 * Reads layer ids from a number, an {"id": ..} object, or an array of either. A JSON null
	 * gives null.
	 */
	static List<Integer> readIds(JsonParser parser) throws IOException {
		JsonToken token = parser.getCurrentToken();
		// A JSON null gives null rather than an empty list, so a caller can tell "no reference"
		// from "empty array".
		if (token == JsonToken.VALUE_NULL)
			return null;
		List<Integer> ids = new ArrayList<Integer>();
		if (token == JsonToken.START_ARRAY) {
			// Entries that hold no id are dropped: [3, {"id": 4}, "x"] gives [3, 4], and the list
			// can end up empty.
			while (parser.nextToken() != JsonToken.END_ARRAY)
				readId(parser, ids);
		} else {
			readId(parser, ids);
		}
		return ids;
	}

	private static void readId(JsonParser parser, List<Integer> ids) throws IOException {
		JsonToken token = parser.getCurrentToken();
		if (token == JsonToken.VALUE_NUMBER_INT) {
			ids.add(Integer.valueOf(parser.getIntValue()));
		} else if (token == JsonToken.START_OBJECT) {
			// Only the "id" member is kept; other members, such as "name", are skipped even when
			// they are nested.
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				parser.nextToken();
				if ("id".equals(name))
					ids.add(Integer.valueOf(parser.getIntValue()));
				else
					parser.skipChildren();
			}
		} else {
			// Strings, decimals and nested arrays add nothing; skipChildren moves past a nested
			// array as a whole.
			parser.skipChildren();
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * "Feature Layer", "Table", "Group Layer", "Raster Layer"...
	 */
	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public String getCopyrightText() {
		return copyrightText;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * The URL the info was fetched from, or null when it was read from JSON text.
	 */
	public String getURL() {
		// MapServiceInfo.readLayers sets this to the service URL plus "/" and the id.
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	/**
	 * The id of the group layer holding this layer, -1 at the top level.
	 */
	public int getParentLayerId() {
		return parentLayerId;
	}

	public List<Integer> getSubLayerIds() {
		return subLayerIds;
	}

	public boolean isDefaultVisibility() {
		return defaultVisibility;
	}

	public double getMinScale() {
		return minScale;
	}

	public void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	public double getMaxScale() {
		return maxScale;
	}

	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	public MapGeometry getExtent() {
		return extent;
	}

	public void setExtent(MapGeometry extent) {
		this.extent = extent;
	}

	public Geometry.Type getGeometryType() {
		return geometryType;
	}

	public String getDisplayField() {
		return displayField;
	}

	public Field[] getFields() {
		return fields;
	}

	/**
	 * The field with the given name, matched without regard to case, or null.
	 */
	public Field getField(String name) {
		// The search is linear and returns the first match, so with names differing only in case
		// the earlier field wins.
		if (fields == null || name == null)
			return null;
		for (Field field : fields) {
			if (field != null && name.equalsIgnoreCase(field.getName()))
				return field;
		}
		return null;
	}

	public String getTypeIdField() {
		return typeIdField;
	}

	public FeatureType[] getSubTypes() {
		return subTypes;
	}

	public void setSubTypes(FeatureType[] subTypes) {
		this.subTypes = subTypes;
	}

	/**
	 * The sub type whose id, as text, equals the given id, or null.
	 */
	public FeatureType getSubType(String id) {
		if (subTypes == null || id == null)
			return null;
		for (FeatureType subType : subTypes) {
			// Compares text forms. If a type's id is the integer 1, "1" matches it but "01" does
			// not.
			if (subType != null && id.equals(String.valueOf(subType.getId())))
				return subType;
		}
		return null;
	}

	public List getTemplates() {
		return templates;
	}

	public void setTemplates(List templates) {
		this.templates = templates;
	}

	public DrawingInfo getDrawingInfo() {
		return drawingInfo;
	}

	public void setDrawingInfo(DrawingInfo drawingInfo) {
		this.drawingInfo = drawingInfo;
	}

	public boolean isHasAttachments() {
		return hasAttachments;
	}

	public LayerServiceCapabilities getCapabilities() {
		return capabilities;
	}

	/**
	 * Replaces the capabilities with those named in the comma separated text.
	 */
	public void setCapabilities(String capabilities) {
		// Null clears the capabilities, so getCapabilities then returns null rather than an object
		// with every flag false.
		this.capabilities = capabilities == null ? null : new LayerServiceCapabilities(
				capabilities);
	}

	public String getObjectIdField() {
		return objectIdField;
	}

	public String getGlobalIdField() {
		return globalIdField;
	}

	public String getDefinitionExpression() {
		return definitionExpression;
	}

	public TimeInfo getTimeInfo() {
		return timeInfo;
	}

	public EditFieldsInfo getEditFieldsInfo() {
		return editFieldsInfo;
	}

	public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures() {
		return ownershipBasedAccessControlForFeatures;
	}

	public boolean isAllowGeometryUpdates() {
		return allowGeometryUpdates;
	}
}

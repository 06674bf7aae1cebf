package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.StringWriter;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The class defines how a field is displayed in a popup and in layer properties
 * like the popup content, the attribute table, or in charts.
 * 
 */
public class PopupFieldInfo {

	String fieldName;
	String label;
	PopupFormatValue format;
	/**
	 * visible stays true and editable stays false when the JSON omits "visible" or "isEditable".
	 */
	boolean visible = true;
	boolean editable = false;
	String tooltip;
	String stringFieldOption;

	/**
	 * Deserializes a JSON string and constructs a <code>PopupFieldInfo</code>
	 * object.
	 * 
	 * @param parser
	 *            - A {@link JsonParser} object.
	 * 
	 * @return A <code>PopupFieldInfo</code> object.
	 * @throws JsonParseException
	 */
	@SneakyThrows
	public static PopupFieldInfo fromJson(JsonParser parser)
			throws JsonParseException {
		// The parser must be positioned on the start of this object.
		if (!JsonUtils.isStartObject(parser))
			throw new EsriServiceException("This response cannot be parsed.");
		PopupFieldInfo value = new PopupFieldInfo();
		// Each pass reads a key and then moves to its value. skipChildren steps over nested values
		// of unknown keys, so END_OBJECT here always closes this object.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String currentName = parser.getCurrentName();
			// t is kept so a null "format" can be told apart from an object. A null format goes to
			// skipChildren, which leaves a scalar token where it is, and format stays null.
			JsonToken t = parser.nextToken();
			if ("fieldName".equals(currentName))
				value.fieldName = parser.getText();
			else if ("label".equals(currentName))
				value.label = parser.getText();
			else if ("format".equals(currentName)
					&& !t.equals(JsonToken.VALUE_NULL))
				value.format = PopupFormatValue.fromJson(parser);
			else if ("visible".equals(currentName))
				value.visible = parser.getBooleanValue();
			else if ("isEditable".equals(currentName))
				value.editable = parser.getBooleanValue();
			else if ("tooltip".equals(currentName))
				value.tooltip = parser.getText();
			else if ("stringFieldOption".equals(currentName))
				value.stringFieldOption = parser.getText();
			else
				parser.skipChildren();
		}
		return value;
	}

	/**
	 * Gets the fieldName of the field.
	 * 
	 * @return The fieldName of the field.
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Gets an evaluated format string meaning that it contains the field value
	 * formatted according to the {@link #getFormat() format}.
	 * 
	 * @return An evaluated format string.
	 */
	public PopupFormatValue getFormat() {
		return format;
	}

	/**
	 * Gets the field alias.
	 * 
	 * @return The field alias.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Gets the text string to use in the tooltip.
	 * 
	 * @return The text string to use in the tooltip.
	 */
	public String getTooltip() {
		return tooltip;
	}

	/**
	 * Checks whether the field can be edited.
	 * 
	 * @return True if field can be edited, false otherwise.
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Checks whether the field should be displayed on the popup.
	 * 
	 * @return True if the field should be displayed on the popup, false
	 *         otherwise.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Allow the field to be edited.
	 * 
	 * @param value
	 *            Specifies whether the field can be edited.
	 */
	public void setEditable(boolean value) {
		editable = value;
	}

	/**
	 * Specifies the fieldName of the field.
	 * 
	 * @param value
	 *            The field name.
	 */
	public void setFieldName(String value) {
		fieldName = value;
	}

	/**
	 * Specifies the value used to format the field.
	 * 
	 * @param value
	 *            A <code>PopupFormatValue</code> object.
	 */
	public void setFormat(PopupFormatValue value) {
		format = value;
	}

	/**
	 * Specifies the field alias.
	 * 
	 * @param value
	 *            The field alias.
	 */
	public void setLabel(String value) {
		label = value;
	}

	/**
	 * Specifies the tooltip to be used for the field.
	 * 
	 * @param value
	 *            The tooltip.
	 */
	public void setTooltip(String value) {
		tooltip = value;
	}

	/**
	 * Specifies whether the field is visible or hidden in the popup.
	 * 
	 * @param value
	 *            Specifies whether the field is visible or hidden in the popup.
	 */
	public void setVisible(boolean value) {
		visible = value;
	}

	/**
	 * Serializes the <code>PopupFieldInfo</code> object to a JSON string.
	 * 
	 * @return The serialized JSON string.
	 */
	@SneakyThrows
	public String toJson() {
		// Null strings are left out, but "visible" and "isEditable" are always written. The keys
		// match the ones fromJson reads, so the output can be parsed back.
		StringWriter writer = new StringWriter();
		JsonGenerator jg = JsonUtils.createGenerator(writer);
		jg.writeStartObject();
		if (fieldName != null)
			jg.writeStringField("fieldName", fieldName);

		if (label != null)
			jg.writeStringField("label", label);

		if (format != null) {
			jg.writeFieldName("format");
			// The nested JSON is inserted as it is, without being parsed again.
			jg.writeRawValue(format.toJson());
		}

		jg.writeBooleanField("visible", visible);
		jg.writeBooleanField("isEditable", editable);

		if (tooltip != null)
			jg.writeStringField("tooltip", tooltip);

		if (stringFieldOption != null)
			jg.writeStringField("stringFieldOption", stringFieldOption);

		jg.writeEndObject();
		jg.close();
		return writer.toString();
	}

	@Override
	public String toString() {
		return "PopupFieldInfo [fieldName=" + fieldName + ", label=" + label
				+ ", format=" + format + ", visible=" + visible
				+ ", isEditable=" + editable + ", tooltip=" + tooltip
				+ ", stringFieldOption=" + stringFieldOption + "]";
	}

}

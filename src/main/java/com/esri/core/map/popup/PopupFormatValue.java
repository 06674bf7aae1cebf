/*
 * Reads a JSON format object into either a date formatter or a number formatter, and writes one
 * back out, choosing the JSON keys by the concrete subclass. The first recognized key decides
 * which subclass is built. Two lazily created, shared number formatters serve plain numeric fields
 * and object ID fields. Subclasses supply formattedValue to turn raw field values into display
 * text.
 */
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
 * Defines the base class used to format a field value.
 * 
 */
public abstract class PopupFormatValue {
	/**
	 * Each is created on its first request and then handed to every caller, so changing it changes
	 * formatting everywhere it is used.
	 */
	private static PopupNumberFormatValue defaultObjectIDFormatter;
	private static PopupNumberFormatValue defaultNumericFormatter;
	
	/**
	 * Deserializes a JSON string and constructs a <code>PopupFormatValue</code> object.
	 * 
	 * @param parser - A {@link JsonParser} object. 
	 * @return A <code>PopupFormatValue</code> object.
	 * @throws JsonParseException 
	 */
	@SneakyThrows
	public static PopupFormatValue fromJson(JsonParser parser) throws JsonParseException {
		if (!JsonUtils.isStartObject(parser))
			throw new EsriServiceException("This response cannot be parsed.");
		PopupFormatValue value = null;
		// Each pass reads a key name, then steps onto its value before branching.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String currentName = parser.getCurrentName();
			parser.nextToken();
			if ("dateFormat".equals(currentName)) {
				// A dateFormat key is only honored while nothing has been built yet, so it is
				// ignored if it follows places or digitSeparator.
				if (value == null){
					try {
						// Enum names are matched after upper-casing, so "shortDateLE" gives
						// SHORTDATELE; an unknown name throws and falls back to SHORTDATE below.
						PopupDateFormatValue.DATE_FORMAT df = PopupDateFormatValue.DATE_FORMAT.valueOf(parser.getText().toUpperCase());
						value = new PopupDateFormatValue(df);
					} catch (IllegalArgumentException ex) {
						ex.printStackTrace();
						PopupDateFormatValue.DATE_FORMAT df = PopupDateFormatValue.DATE_FORMAT.SHORTDATE;
						value = new PopupDateFormatValue(df);
					}
				}
			} else if ("places".equals(currentName)) {
				if (value == null)
					value = new PopupNumberFormatValue();
				// places is ignored when a date formatter was already created.
				if (!(value instanceof PopupNumberFormatValue))
					continue;
				// places may arrive as a number or as text, so "2" and 2 both set 2 places.
				if (parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT)
					((PopupNumberFormatValue) value).setPlaces(parser.getIntValue());
				else if(parser.getCurrentToken()==JsonToken.VALUE_NULL)
					continue;
				else 
					((PopupNumberFormatValue) value).setPlaces(Integer.parseInt(parser.getText()));
			} else if ("digitSeparator".equals(currentName)) {
				if (value == null)
					value = new PopupNumberFormatValue();
				if (value instanceof PopupNumberFormatValue)
					((PopupNumberFormatValue) value).setDigitSeparator(parser.getBooleanValue());
			} else
				parser.skipChildren();
		}
		// Null when the object has no recognized key, for example {}.
		return value;
	}
	
	/**
	 * Gets the singleton instance of the default object used to format numeric field values.
	 * 
	 * @return Numeric field formatter.
	 */
	public static PopupNumberFormatValue getDefaultNumericFormatter() {
		if(defaultNumericFormatter!=null)
			return defaultNumericFormatter;
		defaultNumericFormatter=new PopupNumberFormatValue();
		return defaultNumericFormatter;
	}
	
	public static PopupNumberFormatValue getDefaultObjectIDFormatter(){
		
		if(defaultObjectIDFormatter!=null)
			return defaultObjectIDFormatter;
		defaultObjectIDFormatter=new PopupNumberFormatValue();
		// Differs from the numeric default only in turning off the digit separator.
		defaultObjectIDFormatter.setDigitSeparator(false);
		return defaultObjectIDFormatter;
		
	}

	public abstract String formattedValue(Object value);
	
	/**
	 * Serializes the <code>PopupFormatValue</code> object to a JSON string.
	 * 
	 * @return The serialized JSON string.
	 */
	@SneakyThrows
	public String toJson() {
		StringWriter writer = new StringWriter();
		JsonGenerator jg = JsonUtils.createGenerator(writer);
		jg.writeStartObject();
		if (this instanceof PopupDateFormatValue) {
			PopupDateFormatValue dv = (PopupDateFormatValue) this;
			// dateFormat is only set through the enum setter, so a formatter given just a
			// SimpleDateFormat writes an empty object; the lower-cased name reads back through
			// fromJson's upper-casing.
			if (dv.format != null && dv.dateFormat != null)
				jg.writeStringField("dateFormat", dv.dateFormat.toString().toLowerCase());
		} else if (this instanceof PopupNumberFormatValue) {
			PopupNumberFormatValue db = (PopupNumberFormatValue) this;
			if (db.format != null) {
				jg.writeNumberField("places", db.getPlaces());
				jg.writeBooleanField("digitSeparator", db.getDigitSeparator());
			}
		}
		jg.writeEndObject();
		jg.close();
		return writer.toString();
	}

}

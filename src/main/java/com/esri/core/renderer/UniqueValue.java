package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.IOException;
import java.io.StringWriter;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A value together with the symbol, label and description used to render
 * features that match it.
 */
public class UniqueValue {
	String label;
	Object[] value;
	String description;
	Symbol symbol;

	public UniqueValue() {
	}

	public UniqueValue(JsonNode json) throws IOException {
		if (json == null) {
			return;
		}
		JsonNode symbolNode = json.get("symbol");
		if (symbolNode != null) {
			this.symbol = SymbolHelper.parseSymbol(symbolNode);
		}
		JsonNode label = json.get("label");
		if (label != null) {
			this.label = label.getTextValue();
		}
		JsonNode description = json.get("description");
		if (description != null) {
			this.description = description.getTextValue();
		}
		JsonNode valueNode = json.get("value");
		if (valueNode != null) {
			// The value always becomes a one-element array; a delimited string is not split here.
			this.value = new String[] { valueNode.getTextValue() };
		}
	}

	@SneakyThrows
	public static UniqueValue fromJson(JsonParser jsonP) {

		UniqueValue value = new UniqueValue();

		// The parser must already sit on the object's start token; otherwise an
		// EsriServiceException is thrown.
		if (!JsonUtils.isStartObject(jsonP)) {
			throw new EsriServiceException(
					"Unable to parse the Response for this UniqueValue.");
		}

		// Each pass reads a field name, then advances to its value; the loop ends on this object's
		// END_OBJECT.
		while (jsonP.nextToken() != JsonToken.END_OBJECT) {
			String name = jsonP.getCurrentName();
			jsonP.nextToken();

			if ("value".equals(name)) {
				// Same single-element form as the JsonNode constructor, holding the value token's
				// text.
				value.value = new Object[] { jsonP.getText() };
			} else if ("label".equals(name)) {
				value.label = jsonP.getText();
			} else if ("description".equals(name)) {
				value.description = jsonP.getText();
			} else if ("symbol".equals(name)) {
				value.symbol = SymbolHelper.createSymbol(jsonP);
			} else {
				// Skips a whole nested object or array for unknown fields, so the next token is
				// the following field name.
				jsonP.skipChildren();
			}
		}

		return value;
	}

	/**
	 * Gets the description used to describe the Unique value.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Gets the label used to identify this Unique value within a Symbology
	 * Legend.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Gets the renderer Symbol used to symbolize features whose attribute
	 * matches one of the Unique values.
	 */
	public Symbol getSymbol() {
		return symbol;
	}

	/**
	 * Gets the attribute values associated with this Unique value.
	 */
	public Object[] getValue() {
		return value;
	}

	/**
	 * Sets the description used to describe the Unique value.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Sets the label used to identify this Unique value within a Symbology
	 * Legend.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Sets the renderer Symbol to use for features whose attribute matches one
	 * of the Unique values.
	 */
	public void setSymbol(Symbol symbol) {
		this.symbol = symbol;
	}

	/**
	 * Sets the attribute values associated with this Unique value.
	 */
	public void setValue(Object[] value) {
		this.value = value;
	}

	/**
	 * Creates a JSON representation of a UniqueValue object.
	 * 
	 * @param delimiter
	 *            A delimiter in between values for a value collection for this
	 *            UniqueValue.
	 * @return JSON representation of the UniqueValue object.
	 */
	@SneakyThrows
	public String toJson(String delimiter) {
		StringWriter writer = new StringWriter();
		JsonGenerator generator = JsonUtils.createGenerator(writer);
		generator.writeStartObject();
		generator.writeStringField("label", label);
		generator.writeStringField("description", description);
		// Values are joined with the delimiter, e.g. {"A", "B"} with "," gives "A,B"; with a null
		// result the value field is left out.
		String joined = JsonUtils.joinObjects(value, delimiter);
		if (joined != null) {
			generator.writeStringField("value", joined);
		}
		if (symbol != null) {
			generator.writeFieldName("symbol");
			// writeRaw bypasses field tracking, so the colon is written by hand.
			generator.writeRaw(':');
			generator.writeRaw(symbol.toJson());
		}
		generator.writeEndObject();
		generator.close();
		return writer.toString();
	}
}

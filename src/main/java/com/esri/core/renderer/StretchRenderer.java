package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;

/**
 * Provides rendering methods for rendering a raster with stretch parameters.
 */
public class StretchRenderer implements RasterRenderer {

	private static final long serialVersionUID = 1L;

	private static final String TYPE = "stretch";

	private StretchParameters stretchParameters;

	/**
	 * Returns the set of stretch parameters used to render the data.
	 */
	public StretchParameters getStretchParameters() {
		return stretchParameters;
	}

	/**
	 * Sets the set of stretch parameters to use in rendering the data.
	 * 
	 * @param parameters
	 *            The StretchParameters to set.
	 */
	public void setStretchParameters(StretchParameters parameters) {
		this.stretchParameters = parameters;
	}

	@SneakyThrows
	@Override
	public String toJson() {
		StringWriter writer = new StringWriter();
		JsonGenerator generator = JsonUtils.createGenerator(writer);
		// The protected toJson writes only fields, so the object markers are added around it here.
		generator.writeStartObject();
		toJson(generator);
		generator.writeEndObject();
		generator.close();
		return writer.toString();
	}

	/**
	 * Converts this StretchRenderer to JSON using the provided JSONGenerator.<br/>
	 * <b>Note:</b> start and end object markers must be written out
	 * manually.
	 */
	protected void toJson(JsonGenerator generator) {
		
		// With no stretch parameters set, only the type field is written.
		JsonUtils.writeNonEmptyStringField(generator, "type", TYPE);
		if (stretchParameters != null)
			stretchParameters.writeStretchJson(generator);
	}
}

package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;

/**
 * The time related properties of the layer.
 */
public class LayerTimeOptions implements LayerInfoItem {

	private int layerId;
	private TimeOptions timeOptions;

	public LayerTimeOptions(int layerId) {
		// Starts with a fresh TimeOptions, so toJson never sees a null options object from this
		// constructor.
		this(layerId, new TimeOptions());
	}

	public LayerTimeOptions(int layerId, TimeOptions timeOpts) {
		setId(layerId);
		setTimeOptions(timeOpts);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.esri.core.map.LayerInfoItem#getId()
	 */
	@Override
	public int getId() {
		return layerId;
	}

	/**
	 * @return the timeOptions
	 */
	public TimeOptions getTimeOptions() {
		return timeOptions;
	}

	/**
	 * Sets the id of the layer these time options belong to.
	 * 
	 * @param layerId
	 *            layerId to associate the TimeOptions.
	 */
	@Override
	public void setId(int layerId) {
		this.layerId = layerId;
	}

	/**
	 * @param timeOptions
	 *            the timeOptions to set
	 */
	public void setTimeOptions(TimeOptions timeOptions) {
		this.timeOptions = timeOptions;
	}

	/**
	 * Get this object as a String in Json.
	 * 
	 * @return this object as a String in Json.
	 */
	@SneakyThrows
	@Override
	public String toJson() {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonWriter = JsonUtils.createGenerator(writer);
		toJson(jsonWriter);
		// Closing flushes the generator into the writer; reading the writer before this could
		// return partial output.
		jsonWriter.close();
		return writer.toString();
	}

	/**
	 * Sets the fields of the LayerTimeOptions on the given JsonGenerator.
	 * 
	 * @param writer
	 *            A JsonGenerator in a state ready to write the fields to.
	 */
	@SneakyThrows
	public void toJson(JsonGenerator writer) {

		// Writes the layer id as a field name, so the caller must have an object open. For
		// example, layerId 3 gives "3": followed by the raw time options JSON. timeOptions must
		// not be null.
		writer.writeFieldName(Integer.valueOf(layerId).toString());
		writer.writeRawValue(timeOptions.toJson());
	}
}

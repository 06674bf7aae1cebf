/*
 * Turns a list of graphics into the record set JSON a request sends, and back again.
 * generateValueParams writes an object that opens with whatever writeHeader adds, followed by a
 * "features" array holding each graphic's text from featureToJson. Subclasses change that output
 * only through these two hooks. readValue swaps the list for the graphics parsed from "features".
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Graphic;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * A table parameter (GPRecordSet): rows of attributes, {"features": [{"attributes": {...}}]}.
 */
public class GPRecordSet extends GPParameter {

	private static final long serialVersionUID = 1L;

	private List<Graphic> _graphics = new ArrayList<Graphic>();

	public GPRecordSet(String paramName) {
		super(paramName);
	}

	@Override
	public String getDataType() {
		return "GPRecordSet";
	}

	@Override
	public String generateValueParams() throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator jg = JsonUtils.createGenerator(writer);
		jg.writeStartObject();
		writeHeader(jg);
		jg.writeFieldName("features");
		jg.writeStartArray();
		for (Graphic graphic : _graphics) {
			// featureToJson already yields complete JSON, so it is spliced in unchanged, in list
			// order; an empty list gives an empty array.
			jg.writeRawValue(featureToJson(graphic));
		}
		jg.writeEndArray();
		jg.writeEndObject();
		// Closing the generator flushes its buffer into the writer, so without it the returned
		// text could be cut short.
		jg.close();
		return writer.toString();
	}

	/**
	 * Fields written before the features; a record set has none.
	 */
	void writeHeader(JsonGenerator jg) throws IOException {
	}

	/**
	 * A row of a record set carries its attributes only.
	 */
	String featureToJson(Graphic graphic) {
		return JsonUtils.featureToJson(graphic, null, false);
	}

	@Override
	void readValue(JsonNode value) throws IOException {
		// A fresh list means a second read never adds to the graphics of the first; a value with
		// no "features" array leaves it empty.
		_graphics = new ArrayList<Graphic>();
		JsonNode features = value.get("features");
		if (features != null && features.isArray()) {
			for (JsonNode feature : features) {
				JsonParser parser = feature.traverse();
				// traverse() gives a parser that sits before any token, so this moves it onto the
				// feature's first token before readGraphic runs.
				parser.nextToken();
				Graphic graphic = JsonUtils.readGraphic(parser);
				// Features that yield no graphic are dropped, so the list can be shorter than the
				// array.
				if (graphic != null) {
					_graphics.add(graphic);
				}
			}
		}
	}
}

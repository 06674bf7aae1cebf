/*
 * A list of LayerQuery objects that maps to a JSON object keyed by layer id. fromJson reads each
 * field name as an integer id and hands its value to LayerQuery.fromJson. toJson lets each query
 * write its own id field and body into one shared generator.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import lombok.SneakyThrows;

public class LayerQueries extends ArrayList {
	private static final long serialVersionUID = 1L;		

	@SneakyThrows
	public static LayerQueries fromJson(JsonParser jp) throws JsonParseException {
		
		if (!JsonUtils.isStartObject(jp))
			return null;
		
		LayerQueries lqs = new LayerQueries();
		
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			
			String id = jp.getCurrentName();
			jp.nextToken();
			
			// A non-numeric key throws NumberFormatException, and a value that is not an object
			// adds null to the list.
			LayerQuery layerQ = LayerQuery.fromJson(Integer.valueOf(id).intValue(), jp);			
			lqs.add(layerQ);
			
		}
		
		return lqs;
	}

	@SneakyThrows
	public String toJson() {
		StringWriter sw = new StringWriter();
		JsonGenerator jg = JsonUtils.createGenerator(sw);
		
		jg.writeStartObject();

		// Elements must be LayerQuery instances. Each one writes its own field name, so two
		// queries with the same layer id produce duplicate keys.
		for (Iterator iterator = iterator(); iterator.hasNext();) {
			LayerQuery lq = (LayerQuery) iterator.next();
			lq.toJson(jg);
		}

		jg.writeEndObject();
		jg.close();
		
		return sw.toString();
	}

	
}

/*
 * Contract for elements ResultCursor builds from JSON and sorts.
 */
package com.esri.core.internal.catalog;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public interface PageableResultType {	
	/**
	 * A false result drops the element from the cursor.
	 */
	public boolean fromJson ( JsonParser jp, Filter filter, Catalog catalog ) throws JsonParseException, IOException;
	public int compare ( PageableResultType other );
}

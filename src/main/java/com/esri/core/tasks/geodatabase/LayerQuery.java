/*
 * Describes how one layer's features are selected: a query option of all, none or filter, plus a
 * where clause and geometry flag for a filter and an include-related flag for none. The static
 * factories set each combination, and fromJson reads one layer's object, taking the id from the
 * enclosing key. toJson writes the id as a field name, followed by only the fields that the option
 * uses.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import lombok.SneakyThrows;

public class LayerQuery {
	enum QueryOption {
		USE_FILTER("useFilter"),
		NONE("none"), 
		ALL("all");
		
		private String _value; 
		
		QueryOption(String value) {
			_value = value;
		}
		
		/**
		 * Unrecognised strings, null included, give null, and toJson then writes no option.
		 */
		public static QueryOption fromString(String value) {
			
			if ("useFilter".equals(value))
				return USE_FILTER;
			if ("none".equals(value))
				return NONE;
			if ("all".equals(value))
				return ALL;
			return null;
			
		}
		
		public final String getValue() {
			return _value;
		}
		
		@Override
		public final String toString() {
			return _value;
		}		
	}
	
	private int _layerId;
	private boolean _includeRelated;
	private boolean _useGeometry;
	/**
	 * Starts empty rather than null, so a parsed object without a where field compares equal on
	 * this field to a factory-built one.
	 */
	private String _where = "";
	
	private QueryOption _queryOption;	
	
	/**
	 * Used by fromJson. The option stays null until a queryOption field is read.
	 */
	private LayerQuery(int layerId) {
		_layerId = layerId;
	}
	
	private LayerQuery(
			int layerId, 
			QueryOption queryOption, 
			String where, 
			boolean includeRelated,
			boolean useGeometry
	){
		_layerId = layerId;
		_queryOption = queryOption;
		_where = where;
		_includeRelated = includeRelated;
		_useGeometry = useGeometry;
		_queryOption = queryOption;
	}
	
	/**
	 * Differs from createReturnNone only in includeRelated, which toJson writes for the NONE
	 * option.
	 */
	public static LayerQuery createRelatedFeatures(
			int layerId){
		
		return new LayerQuery(layerId, QueryOption.NONE, "", true, false);
	}
	
	public static LayerQuery createReturnAll(
			int layerId){
		return new LayerQuery(layerId, QueryOption.ALL, "", false, false);
	}
	
	public static LayerQuery createReturnNone(
			int layerId){
		return new LayerQuery(layerId, QueryOption.NONE, "", false, false);
	}
	
	/**
	 * The only factory that sets useGeometry or a where clause, and the where string is stored as
	 * given.
	 */
	public static LayerQuery createUsingFilter(
			int layerId, 
			String where,
			boolean useGeometry
	) {		
		
		return new LayerQuery(layerId, QueryOption.USE_FILTER, where, false, useGeometry);		
	}

	/**
	 * Returns null unless the parser is on a start object. Fields missing from the JSON keep their
	 * defaults: false, an empty where and a null option.
	 */
	@SneakyThrows
	public static LayerQuery fromJson(int layerId, JsonParser jp) throws JsonParseException {
		
		if (!JsonUtils.isStartObject(jp))
			return null;
		
		LayerQuery layerQ = new LayerQuery(layerId);
		
		while ( jp.nextToken() != JsonToken.END_OBJECT) {
			
			String fieldName = jp.getCurrentName();						
			jp.nextToken();
			
			if (fieldName.equals("queryOption")) {				
				layerQ._queryOption = QueryOption.fromString(jp.getText());
				continue;
			}
			
			if (fieldName.equals("includeRelated")) {				
				layerQ._includeRelated = jp.getBooleanValue();
				continue;
			}
						
			if (fieldName.equals("useGeometry")) {
				layerQ._useGeometry = jp.getBooleanValue();
				continue;
			}
			
			if (fieldName.equals("where")) {
				layerQ._where = jp.getText();
				continue;
			}					
			
			jp.skipChildren();
			
		}
		
		return layerQ;
	}
	
	/**
	 * Compares all five fields. hashCode combines the same five, which keeps the two consistent.
	 */
	@Override
	public boolean equals(Object obj){
		
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LayerQuery other = (LayerQuery) obj;
		if (_includeRelated != other._includeRelated)
			return false;
		if (_layerId != other._layerId)
			return false;
		if (_queryOption != other._queryOption)
			return false;
		if (_useGeometry != other._useGeometry)
			return false;
		if (_where == null) {
			if (other._where != null)
				return false;
		} else if (!_where.equals(other._where))
			return false;
		return true;
	}
	
	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		
		// Each field is folded in as result = 31 * result + h, and the booleans use the same
		// 1231/1237 pair as Boolean.hashCode.
		result = prime * result + ((_includeRelated) ? 1231 : 1237);
		result = prime * result + _layerId;
		result = prime * result + ((_queryOption == null) ? 0 : _queryOption.hashCode());
		result = prime * result + ((_useGeometry) ? 1231 : 1237);
		result = prime * result + ((_where == null) ? 0 : _where.hashCode());
		
		return result;
	}
	
	/**
	 * Writes into a generator that is already inside an object, as LayerQueries.toJson supplies.
	 * For example, layer 3 with ALL becomes "3":{"queryOption":"all"}. Fields the option doesn't
	 * use are left out, so parsing the output restores only those fields.
	 */
	@SneakyThrows
	void toJson(JsonGenerator jg){
		
		jg.writeFieldName(Integer.valueOf(_layerId).toString());
		jg.writeStartObject();
		
			// With no option, only an empty object is written.
			if (_queryOption != null) {
			jg.writeStringField("queryOption", _queryOption.getValue());
			
			switch(_queryOption){
			case USE_FILTER:
				jg.writeBooleanField("useGeometry", _useGeometry);
				jg.writeStringField("where", _where);				
				break;
			case ALL:
				break;
			case NONE:
				jg.writeBooleanField("includeRelated", _includeRelated);
				break;			
			}
			
			}
		jg.writeEndObject();
		
	}
	
	
}

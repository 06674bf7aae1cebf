/*
 * Reads a task result JSON object made of a boolean success field and an optional error object
 * whose message, details and code are kept as text. Returns null for a null parser or one not on a
 * start object, and skips unknown fields at either level. Absent fields leave the text fields null
 * and succeeded false.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import lombok.SneakyThrows;

public class GeodatabaseTaskResult {
	

	private String _code = null;
	private String _message = null;
	private String _details = null;
	private boolean _succeeded = false;
	
	@SneakyThrows
	public static GeodatabaseTaskResult fromJson(JsonParser jp) throws JsonParseException {
		
		if (jp == null || !JsonUtils.isStartObject(jp))
			return null;
		
		GeodatabaseTaskResult gtr = new GeodatabaseTaskResult();
		
		while ( jp.nextToken() != JsonToken.END_OBJECT) {
			
			String fieldName = jp.getCurrentName();
			
			jp.nextToken();
			
			if ("error".equals(fieldName)) {
				// Assumes the error value is an object. Its fields are read in a nested loop that
				// stops at the error's own end token, after which the outer loop resumes.
				while (jp.nextToken() != JsonToken.END_OBJECT){
					
					String errorField = jp.getCurrentName();
					jp.nextToken();
					
					if ("message".equals(errorField)) {
						gtr._message = jp.getText();
						continue;
					}
					
					if ("details".equals(errorField)) {
						gtr._details = jp.getText();
						continue;
					}
					
					if ("code".equals(errorField)){
						gtr._code = jp.getText();
						continue;
					}		
					
					jp.skipChildren();
				}
				
				continue;
			}
			
			if ("success".equals(fieldName)) {
				// getValueAsBoolean converts the token instead of throwing on a non-boolean value,
				// as getBooleanValue would.
				gtr._succeeded = jp.getValueAsBoolean();
				continue;
			}
									
			jp.skipChildren();										
		}
		
		return gtr;
	}

	
	
	public String getCode(){
		return _code;
	}
	
	public String getDetails(){
		return _details;
	}

	public String getMessage(){		
		return _message;
	}
	
	public boolean succeeded() {
		return _succeeded;
	}
}

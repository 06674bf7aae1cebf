/*
 * Reads one imagery metadata entry from a JSON parser into plain fields and exposes them through
 * getters. fromJson throws EsriServiceException unless JsonUtils.isStartObject accepts the
 * parser's position. It then walks the object's fields, storing the recognized ones, until the
 * closing brace. Fields absent from the JSON keep their defaults: null strings, an empty subdomain
 * array and zero numbers.
 */
package com.esri.android.map.bing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.bing.Result;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BingMapsResult implements Result, Serializable {

	private static final long serialVersionUID = 0x1L;
	
	private String imageUrl;
	/**
	 * Starts empty rather than null, so a response without a subdomain list yields a zero-length
	 * array.
	 */
	private String[] imageUrlSubdomains = new String[]{};
	private int imageWidth;
	private int imageHeight;
	
	private String vintageEnd;
	private String vintageStart;
	private int zoomMin;
	private int zoomMax;
	
	public BingMapsResult(){
		
	}
	

	@Override
	public void fromJson(final JsonParser jparser, int currentDepth) throws JsonParseException, IOException {
		if (!JsonUtils.isStartObject(jparser)){
			throw new EsriServiceException("This response cannot be parsed.");
		}
		
		// Each pass reads a field name and then advances to its value. Any unrecognized value is
		// skipped whole, so an inner object's END_OBJECT cannot end this loop early.
		while(jparser.nextToken() != JsonToken.END_OBJECT){
			String name = jparser.getCurrentName();
			jparser.nextToken();
			if("imageUrl".equals(name)){
				imageUrl = jparser.getText();
			}else if( "imageUrlSubdomains".equals(name) ){
				List list = new ArrayList();
				// The parser sits on the array's start token, so this collects each element's text
				// until the array closes. For example, ["t0","t1"] gives two entries.
				while(jparser.nextToken() != JsonToken.END_ARRAY){
					list.add(jparser.getText());
				}
				imageUrlSubdomains = (String[])list.toArray(new String[]{});
			}else if("imageWidth".equals(name)){
				imageWidth = jparser.getIntValue();
			}else if("imageHeight".equals(name)){
				imageHeight = jparser.getIntValue();
			}else if("vintageStart".equals(name)){
				vintageStart = jparser.getText();
			}else if("vintageEnd".equals(name)){
				vintageEnd = jparser.getText();
			}else if("zoomMin".equals(name)){
				zoomMin = jparser.getIntValue();
			}else if("zoomMax".equals(name)){
				zoomMax = jparser.getIntValue();
			}else{
				jparser.skipChildren();
			}
		}
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String[] getImageUrlSubdomains() {
		return imageUrlSubdomains;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public String getVintageEnd() {
		return vintageEnd;
	}

	public String getVintageStart() {
		return vintageStart;
	}

	public int getZoomMax() {
		return zoomMax;
	}

	public int getZoomMin() {
		return zoomMin;
	}


	@Override
	public String toString() {
		return "BingMapsResult [imageUrl=" + imageUrl + ", imageUrlSubdomains="
				+ Arrays.toString(imageUrlSubdomains) + ", imageWidth="
				+ imageWidth + ", imageHeight=" + imageHeight
				+ ", vintageEnd=" + vintageEnd + ", vintageStart="
				+ vintageStart + ", zoomMin=" + zoomMin + ", zoomMax="
				+ zoomMax + "]";
	}

	
}

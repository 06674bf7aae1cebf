package com.esri.core.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Legend object.
 * 
 */
public class Legend {
	String label;
	Bitmap image;
	String url;
	String contentType;
	String description;
	/**
	 * Filled by fromJson with the text of each array element; getValues returns this same list,
	 * not a copy.
	 */
	ArrayList values = new ArrayList();

	/**
	 * Constructor
	 */
	public Legend() {
	}

	/**
	 * Constructor of the legend
	 */
	public Legend(Bitmap image, String label) {
		this.image = image;
		this.label = label;
	}

	/**
	 * Read a legend data from the given JsonParser; returns null if the parser
	 * is not at the start of an object.
	 */
	@SneakyThrows
	public static Legend fromJson(JsonParser parser) throws JsonParseException {
		// Returns null without advancing the parser unless it is at the start of an object.
		if (!JsonUtils.isStartObject(parser))
			return null;

		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		// Lets Android reclaim the decoded pixels under memory pressure. One options object is
		// shared by every image decoded in this call.
		bitmapFactoryOptions.inPurgeable = true;

		Legend legend = new Legend();

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String attributeName = parser.getCurrentName();
			parser.nextToken();
			if ("label".equals(attributeName)) {
				legend.label = parser.getText();
			} else if ("url".equals(attributeName)) {
				legend.url = parser.getText();
			} else if ("imageData".equals(attributeName)) {
				// Decodes the base64 text of "imageData" into bytes.
				byte[] ba = parser.getBinaryValue();
				if (ba != null) {
					// decodeByteArray returns null for bytes it cannot decode, so image may stay
					// null.
					Bitmap decodeByteArray = BitmapFactory.decodeByteArray(ba,
							0, ba.length, bitmapFactoryOptions);
					legend.image = decodeByteArray;
				}

			} else if ("contentType".equals(attributeName)) {
				legend.contentType = parser.getText();
			} else if ("values".equals(attributeName)) {
				// Values are read only when they arrive as an array; each element is stored as its
				// text.
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						legend.values.add(parser.getText());
					}
				}
			} else {
				parser.skipChildren();
			}

		}

		return legend;

	}

	/**
	 * Return the content type of the legend.
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * Get the actual image when it is included in Json with base64 encoding.
	 */
	public Bitmap getImage() {
		return image;
	}

	/**
	 * Get label of the legend.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Get elements of the legend.
	 */
	public List getValues() {
		return values;
	}
}

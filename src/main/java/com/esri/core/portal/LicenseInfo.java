package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * The license a portal grants a signed-in app (the "licenseInfo" JSON the runtime checks). It is
 * kept as the JSON it was read from and handed back unchanged.
 */
public class LicenseInfo {

	private final JsonNode json;

	LicenseInfo(JsonNode json) {
		this.json = json;
	}

	/**
	 * Reads a license object, or returns null when the parser is not at one.
	 */
	public static LicenseInfo fromJson(JsonParser parser) throws IOException {
		if (!JsonUtils.isStartObject(parser))
			return null;
		return new LicenseInfo(JsonUtils.readTree(parser));
	}

	public String toJson() {
		return json.toString();
	}
}

package com.esri.core.portal;

import org.codehaus.jackson.JsonNode;

/**
 * The license a portal grants a signed-in app (the "licenseInfo" JSON the runtime checks). It is
 * kept as the JSON it was read from and handed back unchanged.
 */
public class LicenseInfo {

	private final JsonNode json;

	LicenseInfo(JsonNode json) {
		this.json = json;
	}

	public String toJson() {
		return json.toString();
	}
}

package com.esri.core.ogc;

import java.io.Serializable;

/**
 * A ResourceURL of an OGC capabilities document: a URL template for one resource type ("tile",
 * "FeatureInfo") in one format.
 */
public class ResourceUrlInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String resourceType;
	private final String format;
	private final String template;

	public ResourceUrlInfo(String resourceType, String format, String template) {
		this.resourceType = resourceType;
		this.format = format;
		this.template = template;
	}

	public String getResourceType() {
		return resourceType;
	}

	public String getFormat() {
		return format;
	}

	/**
	 * The URL with {TileMatrixSet}, {TileMatrix}, {TileRow}, {TileCol}, {Style}... placeholders.
	 */
	public String getTemplate() {
		return template;
	}
}

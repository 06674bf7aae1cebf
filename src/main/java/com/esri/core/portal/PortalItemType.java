package com.esri.core.portal;

/**
 * The type of a portal item, under the name the portal gives it in the item's "type" field.
 */
public enum PortalItemType {
	WEBMAP("Web Map"),
	WEB_MAPPING_APPLICATION("Web Mapping Application"),
	FEATURE_COLLECTION("Feature Collection"),
	FEATURE_COLLECTION_TEMPLATE("Feature Collection Template"),
	MAP_SERVICE("Map Service"),
	FEATURE_SERVICE("Feature Service"),
	IMAGE_SERVICE("Image Service"),
	KML("KML"),
	WMS("WMS"),
	WMTS("WMTS"),
	BASEMAP_PACKAGE("Basemap Package"),
	TILE_PACKAGE("Tile Package");

	private final String value;

	PortalItemType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * The type with this portal name (case ignored), or null for any other name.
	 */
	public static PortalItemType fromString(String value) {
		for (PortalItemType type : values()) {
			if (type.value.equalsIgnoreCase(value))
				return type;
		}
		return null;
	}
}

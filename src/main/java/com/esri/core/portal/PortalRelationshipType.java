package com.esri.core.portal;

import java.util.EnumSet;
import java.util.Iterator;

/**
 * A PortalRelationshipType which specifies the types of relationships defined
 * in the Portal context.
 */
public enum PortalRelationshipType {
	/** Featured items */
	FEATURED_ITEMS2ITEM("FeaturedItems2Item"),
	/** Web mapping application */
	WMA2CODE("WMA2Code"),
	/** Web map */
	MAP2SERVICE("Map2Service"),
	/** Service */
	SERVICE2DATA("Service2Data"),
	/** Mobile app */
	MOBILE_APP2CODE("MobileApp2Code"),
	/** Map feature collection */
	MAP2FEATURECOLLECTION("Map2FeatureCollection");

	final public String toString() {
		return this.value;
	}

	PortalRelationshipType(String s) {
		value = s;
	}

	/**
	 * Matches the exact, case-sensitive value, e.g. "Map2Service" but not "map2service". Returns
	 * null for an unknown or null string, so callers must handle null.
	 */
	static PortalRelationshipType fromString(String s) {
		EnumSet<PortalRelationshipType> itemRelationshipType = EnumSet
				.allOf(PortalRelationshipType.class);
		PortalRelationshipType found = null;
		Iterator iter = itemRelationshipType.iterator();
		while (iter.hasNext()) {
			PortalRelationshipType relationship = (PortalRelationshipType) iter
					.next();
			if (relationship.toString().equals(s)) {
				found = relationship;
				break;
			}
		}
		return found;
	}

	String value;
}

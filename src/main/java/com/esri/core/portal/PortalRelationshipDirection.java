/*
 * Maps each relationship direction to a lowercase string that toString returns. fromString runs
 * the reverse lookup and returns null when nothing matches.
 */
package com.esri.core.portal;

import java.util.EnumSet;
import java.util.Iterator;

public enum PortalRelationshipDirection {
	FORWARD("forward"),
	REVERSE("reverse");

	String value;

	PortalRelationshipDirection(String s) {
		value = s;
	}

	final public String toString() {
		return this.value;
	}

	static PortalRelationshipDirection fromString(String s) {
		EnumSet<PortalRelationshipDirection> relationshipDir = EnumSet
				.allOf(PortalRelationshipDirection.class);
		PortalRelationshipDirection found = null;
		Iterator iter = relationshipDir.iterator();
		while (iter.hasNext()) {
			PortalRelationshipDirection dir = (PortalRelationshipDirection) iter
					.next();
			// The match is exact and case-sensitive, so "Forward" gives null. A null argument also
			// gives null, because equals(null) is false.
			if (dir.toString().equals(s)) {
				found = dir;
				break;
			}
		}
		return found;
	}
}

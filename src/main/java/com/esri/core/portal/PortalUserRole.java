package com.esri.core.portal;

/**
 * Role of an organization user. Each value is the lower-case string the portal uses.
 */
public enum PortalUserRole {
	/**
	 * A portal administrator(org_admin) represents a user role who can create
	 * and manage users, groups, and content.
	 */
	ORG_ADMIN("org_admin"),
	/** A publisher (org_publisher) assumes a user role who manage content. */
	ORG_PUBLISHER("org_publisher"),
	/** A simple user (org_user) represents a user role who manage content. */
	ORG_USER("org_user"),
	/**
	 * A viewer (org_viewer) represents a user role who is allowed to create and
	 * manage information(level I only).
	 */
	ORG_VIEWER("org_viewer"),
	/** unknown role. */
	UNKNOWN_ROLE("unknown_role");

	String value;

	PortalUserRole(String value) {
		this.value = value;
	}

	/**
	 * @return the string representation of the PortalUserRole object.
	 */
	@Override
	public final String toString() {
		return this.value;
	}

	/**
	 * Generate PortalUserRole from String.
	 * 
	 * @param value
	 *            - The representation of PortalUserRole.
	 * @return the generated object.
	 */
	public static PortalUserRole fromString(String value) {
		// Exact, case-sensitive match on the lower-case value. Anything else, including null,
		// gives UNKNOWN_ROLE.
		for (PortalUserRole role : PortalUserRole.values()) {
			if (role.value.equals(value))
				return role;
		}
		return UNKNOWN_ROLE;
	}
	
}

package com.esri.core.portal;

/**
 * Who may see a portal user, item or group.
 */
public enum PortalAccess {
	PRIVATE("private"),
	SHARED("shared"),
	ORGANIZATION("org"),
	PUBLIC("public");

	private final String value;

	PortalAccess(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * The access level a portal names. Portals before version 1.6.2 call the organization level
	 * "account". Unknown or null text gives null.
	 */
	public static PortalAccess fromString(String value, boolean preVersion162) {
		if (value == null)
			return null;
		if (preVersion162 && "account".equalsIgnoreCase(value))
			return ORGANIZATION;
		for (PortalAccess access : values()) {
			if (access.value.equalsIgnoreCase(value))
				return access;
		}
		return null;
	}
}

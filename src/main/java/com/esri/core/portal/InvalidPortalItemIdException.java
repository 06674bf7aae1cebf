package com.esri.core.portal;

/**
 * The item id names no item of the expected kind.
 */
public class InvalidPortalItemIdException extends PortalException {
	private static final long serialVersionUID = 1L;

	public InvalidPortalItemIdException(String message) {
		super(message);
	}
}

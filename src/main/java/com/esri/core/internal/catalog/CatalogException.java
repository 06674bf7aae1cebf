package com.esri.core.internal.catalog;

/**
 * A catalog request that failed.
 */
public class CatalogException extends Exception {
	private static final long serialVersionUID = 1L;

	public CatalogException(String message) {
		super(message);
	}
}

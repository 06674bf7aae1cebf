/*
 * Holds one layer style's identifier and an isDefault flag that package code sets after
 * construction.
 */
package com.esri.core.ogc.wmts;

import java.io.Serializable;

/**
 * A Style of a WMTS layer.
 */
public class WMTSStyle implements Serializable {
	private static final long serialVersionUID = 1L;

	String identifier;
	boolean isDefault;

	WMTSStyle(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}
}

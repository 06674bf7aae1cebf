package com.esri.core.ags;

import java.io.Serializable;

/**
 * The operations a map service allows, read from the comma separated "capabilities" text of the
 * service resource, e.g. "Map,Query,Data". Names match without regard to case or surrounding
 * blanks.
 */
public class MapServiceCapabilities implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean map;
	private boolean query;
	private boolean data;

	public MapServiceCapabilities(String capabilities) {
		if (capabilities == null)
			return;
		for (String capability : capabilities.split(",")) {
			String name = capability.trim();
			if ("Map".equalsIgnoreCase(name))
				map = true;
			else if ("Query".equalsIgnoreCase(name))
				query = true;
			else if ("Data".equalsIgnoreCase(name))
				data = true;
		}
	}

	public boolean isMapSupported() {
		return map;
	}

	public boolean isQuerySupported() {
		return query;
	}

	public boolean isDataSupported() {
		return data;
	}
}

package com.esri.core.ags;

import java.io.Serializable;

/**
 * The operations a map service allows, read from the comma separated "capabilities" text of the
 * service resource, e.g. "Map,Query,Data". Names match without regard to case or surrounding
 * blanks.
 */
public class MapServiceCapabilities implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean query;

	public MapServiceCapabilities(String capabilities) {
		if (capabilities == null)
			return;
		for (String capability : capabilities.split(",")) {
			String name = capability.trim();
			if ("Query".equalsIgnoreCase(name))
				query = true;
		}
	}

	public boolean isQuerySupported() {
		return query;
	}
}

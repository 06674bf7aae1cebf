package com.esri.core.ags;

import java.io.Serializable;

/**
 * The operations a feature or map layer allows, read from the comma separated "capabilities"
 * text of the layer resource, e.g. "Query,Create,Update,Delete,Editing". Names match without
 * regard to case or surrounding blanks.
 */
public class LayerServiceCapabilities implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean query;
	private boolean create;
	private boolean update;
	private boolean delete;
	private boolean editing;

	public LayerServiceCapabilities(String capabilities) {
		if (capabilities == null)
			return;
		for (String capability : capabilities.split(",")) {
			String name = capability.trim();
			if ("Query".equalsIgnoreCase(name))
				query = true;
			else if ("Create".equalsIgnoreCase(name))
				create = true;
			else if ("Update".equalsIgnoreCase(name))
				update = true;
			else if ("Delete".equalsIgnoreCase(name))
				delete = true;
			else if ("Editing".equalsIgnoreCase(name))
				editing = true;
		}
	}

	public boolean isQuerySupported() {
		return query;
	}

	public boolean isCreateSupported() {
		return create;
	}

	public boolean isUpdateSupported() {
		return update;
	}

	public boolean isDeleteSupported() {
		return delete;
	}

	public boolean isEditingSupported() {
		return editing;
	}
}

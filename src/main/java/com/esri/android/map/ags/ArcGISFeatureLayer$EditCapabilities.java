package com.esri.android.map.ags;

/**
 * All three edit permissions default to true until set otherwise.
 */
public class ArcGISFeatureLayer$EditCapabilities {
	boolean canCreate = true;
	boolean canUpdate = true;
	boolean canDelete = true;

	public boolean isCreate() {
		return this.canCreate;
	}

	public boolean isDelete() {
		return this.canDelete;
	}

	public boolean isUpdate() {
		return this.canUpdate;
	}
}

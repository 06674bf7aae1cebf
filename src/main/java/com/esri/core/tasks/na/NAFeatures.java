package com.esri.core.tasks.na;

/**
 * Input features of a network analysis (stops, barriers).
 */
public abstract class NAFeatures {

	private String spatialReferenceJson;

	/**
	 * The spatial reference of the features as JSON, or null when they carry their own.
	 */
	public String getSpatialReferenceJson() {
		return spatialReferenceJson;
	}

	public void setSpatialReferenceJson(String spatialReferenceJson) {
		this.spatialReferenceJson = spatialReferenceJson;
	}
}

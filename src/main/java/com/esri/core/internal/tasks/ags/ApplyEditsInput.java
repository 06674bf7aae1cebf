/*
 * Builds the request parameters for an applyEdits call. Features to add and to update are each
 * serialized into a JSON array, object ids to delete become a comma-separated list, and an
 * optional geodatabase version is passed through. The spatial reference set here is handed to
 * every feature's JSON conversion. generateRequestParams reads the fields when it is called, so
 * all setters and public fields must be filled in first. A null array leaves its key out of the
 * request.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Feature;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApplyEditsInput extends ActionInput {
	private static final long serialVersionUID = 1L;
	/**
	 * Only the updates use this flag; adds are always serialized with geometry.
	 */
	public boolean includeGeometry = true;
	
	public Feature[] adds;
	
	/**
	 * Passed to JsonUtils.featureToJson for every added or updated feature.
	 */
	SpatialReference spatialReference;
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}
	
	/**
	 * Negative ids are dropped, and a comma goes before every id except the first kept one. For
	 * example, {5, -1, 7} gives "5,7", and an empty or all-negative array gives "".
	 */
	String toIdsString(long[] ids) {
		StringBuilder sb = new StringBuilder();

		boolean bFirst = true;
		for (long id : ids) {
			if (id < 0)
				continue;
			if (bFirst) {
				sb.append(id);
				bFirst = false;
			} else {
				sb.append(',').append(id);
			}
		}

		return sb.toString();
	}
	
	public long[] deletes;
	
	/**
	 * Null features and features whose JSON comes back null are skipped. bFirst is cleared only
	 * once something has been appended, so no leading or doubled comma appears. An empty input
	 * gives "[]".
	 */
	String featuresToJson(Feature[] features, boolean includeGeometry) {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		boolean bFirst = true;
		for (Feature graphic : features) {
			if (graphic == null)
				continue;
			if (bFirst) {
				String jsonGraphic = JsonUtils.featureToJson(graphic,
						this.spatialReference, includeGeometry);
				if (jsonGraphic != null) {
					sb.append(jsonGraphic);
					bFirst = false;
				}
			} else {
				String jsonGraphic = JsonUtils.featureToJson(graphic,
						this.spatialReference, includeGeometry);
				if (jsonGraphic != null) {
					sb.append(',').append(jsonGraphic);
				}
			}
		}
		sb.append(']');

		return sb.toString();
	}

	public Feature[] updates;
	
	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	private String gdbVersion = null;

	/**
	 * Sets gdbVersion, name of geodatabase version to perform updates.
	 * 
	 * @param gdbVersion
	 *            - name of geodatabase version to perform updates.
	 */
	public void setGdbVersion(String gdbVersion) {
		this.gdbVersion = gdbVersion;
	}

	/**
	 * Returns gdbVersion, name of geodatabase version to perform updates.
	 * 
	 * @return - name of geodatabase version to perform updates.
	 */
	public String getGdbVersion() {
		return this.gdbVersion;
	}

	@Override
	public boolean validate() {
		return true;
	}

	@Override
	public Map generateRequestParams() {
		// A LinkedHashMap keeps the keys in insertion order: f, then adds, deletes, updates and
		// gdbVersion.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("f", "json");
		
		if (this.adds != null) {
			// Adds pass true here, so they ignore includeGeometry.
			params.put("adds", featuresToJson(this.adds, true));
		}
		if (this.deletes != null) {
			params.put("deletes", toIdsString(this.deletes));			
		}
		if (this.updates != null) {
			params.put("updates", featuresToJson(this.updates, this.includeGeometry));
		}
		if (this.gdbVersion != null) {
			params.put("gdbVersion", this.gdbVersion);
		}
		return params;
	}
}

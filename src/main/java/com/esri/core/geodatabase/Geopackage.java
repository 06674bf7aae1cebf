/*
 * Opens a GeoPackage file by wrapping a Geodatabase at the given path, and exposes its feature
 * tables and raster table names through that object. The static block initializes client defaults
 * when the class loads, before any instance is built.
 */
package com.esri.core.geodatabase;

import com.esri.core.internal.util.ClientDefaults;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public final class Geopackage {
	 static {
		 ClientDefaults.getInstance().initialize();
	 }

	private final Geodatabase geodatabase;

	public Geopackage(String path) throws FileNotFoundException {
		if (path == null) {
			// A null path is rejected before any Geodatabase is created.
			throw new NullPointerException("Path cannot be null.");
		}
		this.geodatabase = new Geodatabase(path);
	}

	final Geodatabase getGeodatabase() {
		return this.geodatabase;
	}

	public final void dispose() {
		this.geodatabase.dispose();
	}

	protected final void finalize() {
		// Finalization calls dispose, so the wrapped geodatabase is also disposed when this object
		// is collected.
		dispose();
	}

	public final GeopackageFeatureTable getGeopackageFeatureTable(String tableName) {
		return new GeopackageFeatureTable(tableName, this);
	}

	public final List getGeopackageFeatureTables() {
		List tables = new ArrayList();
		// Each call builds new table wrappers, one per feature table name.
		for (String tableName : this.geodatabase.getFeatureTableNames()) {
			tables.add(new GeopackageFeatureTable(tableName, this));
		}
		return tables;
	}

	public final List getGeopackageRasterLayers() {
		return this.geodatabase.getRasterTableNames();
	}

	public final long getHandle() {
		return this.geodatabase.getHandle();
	}

	public final String getPath() {
		return this.geodatabase.getPath();
	}
}

/*
 * Holds one GeoPackage table row as an object id, a geometry and an attribute map behind the
 * Feature interface. Unlike the geodatabase feature, the package constructor copies every
 * attribute without checking it against the table. The public constructors then validate, so an
 * unknown field name or a geometry whose type differs from the table's throws TableException.
 * Features from the public constructors get object id -1, and this class never supplies a symbol
 * or a spatial reference.
 */
package com.esri.core.geodatabase;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;
import com.esri.core.map.Field;
import com.esri.core.symbol.Symbol;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class GeopackageFeature implements Feature {
	private Geometry geometry;
	protected final Map mAttributes = Collections
			.synchronizedMap(new LinkedHashMap());
	private GeopackageFeatureTable table;
	private long objectId;

	/**
	 * The table is not queried here, only stored, so this constructor does not look up any field
	 * itself.
	 */
	GeopackageFeature(long objectId, Map attributes, Geometry geometry,
			GeopackageFeatureTable table) {
		this.objectId = objectId;
		if (attributes != null) {
			Map attribs = new HashMap();
			// all attributes are kept, without checking them against the table's fields
			for (String fldName : (Set<String>) attributes.keySet()) {
				attribs.put(fldName, attributes.get(fldName));
				// This runs on each pass with the growing copy, so the store ends up with every
				// entry of the caller's map. An empty input never enters the loop, and the store
				// stays empty.
				setAttributes(attribs);
			}
		} else {
			setAttributes(attributes);
		}

		setGeometry(geometry);

		this.table = table;
	}

	public GeopackageFeature(Map attributes, GeopackageFeatureTable table)
			throws TableException {
		this(-1L, attributes, null, table);
		// Geometry is null on this path, so only attribute names are checked against the table.
		validate(attributes, this.geometry, table);
	}

	public GeopackageFeature(Map attributes, Geometry geometry,
			GeopackageFeatureTable table) throws TableException {
		this(-1L, attributes, geometry, table);
		validate(attributes, geometry, table);
	}

	private void setGeometry(Geometry geom) {
		this.geometry = geom;
	}

	private void setAttributes(Map attribs) {
		if ((attribs != null) && (attribs.size() > 0))
			this.mAttributes.putAll(attribs);
		else
			this.mAttributes.clear();
	}

	final void validate(Map attributes, Geometry geometry,
			GeopackageFeatureTable table) throws TableException {
		if (attributes != null) {
			for (String fieldName : (Set<String>) attributes.keySet()) {
				if (table.getField(fieldName) == null)
					throw new TableException(fieldName + " not found in schema.");
			}
		}
		// A null geometry is accepted; a non-null one must match the table's geometry type
		// exactly.
		if ((geometry != null && geometry.getType() != table
				.getGeometryType()))
			throw new TableException("Geometry type of " + geometry.getType()
					+ " does not match table geometry type of "
					+ table.getGeometryType() + ".");
	}

	public final Object getAttributeValue(Field field) {
		return this.mAttributes.get(field.getName());
	}

	public final Object getAttributeValue(String attrName) {
		return this.mAttributes.get(attrName);
	}

	public final Map getAttributes() {
		if (this.mAttributes == null)
			return null;
		// A fresh LinkedHashMap copy is returned, so edits to it do not reach the feature.
		return new LinkedHashMap(this.mAttributes);
	}

	public final Geometry getGeometry() {
		return this.geometry == null ? null : this.geometry;
	}

	public final long getId() {
		return objectId;
	}

	public final SpatialReference getSpatialReference() {
		return null;
	}

	public final Symbol getSymbol() {
		return null;
	}

	public final FeatureTable getTable() {
		return this.table;
	}

	public final String toString() {
		return "GeopackageFeature [geometry=" + this.geometry + ", attributes="
				+ this.mAttributes + ", table=" + this.table + ", oid="
				+ this.objectId + "]";
	}
}

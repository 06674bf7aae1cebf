/*
 * Holds one row of a geodatabase feature table as an object id, a geometry and an attribute map
 * behind the Feature interface. The package constructor keeps only attributes whose field the
 * table knows. The public constructors then validate the caller's full map and geometry, so an
 * unknown field or a mismatched geometry type throws TableException. Features built through the
 * public constructors get object id -1, and the symbol is looked up through the owning table.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class GeodatabaseFeature implements Feature {

	private Geometry geometry;
	protected final Map attributes = Collections.synchronizedMap(new LinkedHashMap());

	private long objectId;
	private GeodatabaseFeatureTable table;

	/**
	 * When attributes is non-null, table must also be non-null, because each key is looked up with
	 * table.getField before the table field is assigned.
	 */
	GeodatabaseFeature(long objectId, Map attributes, Geometry geometry,
			GeodatabaseFeatureTable table) {

		this.objectId = objectId;
		if (attributes != null) {

			Map attribs = new HashMap();

			// only attributes whose field exists in the table are kept
			for (Iterator fieldNames = attributes.keySet().iterator(); fieldNames
					.hasNext();) {
				String fldName = (String) fieldNames.next();

				if (table.getField(fldName) != null) {

					attribs.put(fldName, attributes.get(fldName));
				}
				// This runs on each pass with the growing filtered map, so the store ends up
				// holding every kept entry. If no key matches a field, the empty map makes
				// setAttributes clear the store.
				setAttributes(attribs);
			}
		} else {
			setAttributes(attributes);
		}
		setGeometry(geometry);

		this.table = table;
	}

	public GeodatabaseFeature(Map attributes, GeodatabaseFeatureTable table)
			throws TableException {
		this(-1L, attributes, null, table);
		// Validation checks the caller's original map, not the filtered copy, so a key without a
		// matching field throws even though the constructor dropped it. Geometry is null here, so
		// only field names are checked.
		validate(attributes, this.geometry, table);
	}

	public GeodatabaseFeature(Map attributes, Geometry geometry,
			GeodatabaseFeatureTable table) throws TableException {
		this(-1L, attributes, geometry, table);
		validate(attributes, geometry, table);
	}

	private void setGeometry(Geometry geom) {

		this.geometry = geom;
	}

	private void setAttributes(Map attribs) {

		if ((attribs != null) && (attribs.size() > 0)) {

			this.attributes.putAll(attribs);
		} else {

			this.attributes.clear();
		}
	}

	void validate(Map attributes, Geometry geometry,
			GeodatabaseFeatureTable table) throws TableException {
		if (attributes != null) {
			String fieldName;
			Field field;
			for (Iterator fieldNames = attributes.keySet().iterator(); fieldNames.hasNext();) {
				fieldName = (String) fieldNames.next();
				field = table.getField(fieldName);
				if (field == null)
					throw new TableException(fieldName
							+ " not found in schema.");
			}
		}
		// A null geometry passes; only a non-null geometry must have the same type as the table.
		if ((geometry != null) && (geometry.getType() != table.getGeometryType()))
			throw new TableException("Geometry type of "
					+ geometry.getType()
					+ " does not match table geometry type of "
					+ table.getGeometryType() + ".");
	}

	public Object getAttributeValue(Field field) {
		return this.attributes.get(field.getName());
	}

	@Override
	public Object getAttributeValue(String attrName) {
		return this.attributes.get(attrName);
	}

	@Override
	public Map getAttributes() {
		if (this.attributes == null)
			return null;
		// A copy is returned, so edits to it do not change the feature.
		return new LinkedHashMap(this.attributes);
	}

	@Override
	public Geometry getGeometry() {
		return this.geometry == null ? null : this.geometry;
	}

	@Override
	public long getId() {
		return this.objectId;
	}

	@Override
	public SpatialReference getSpatialReference() {
		return null;
	}

	@Override
	public Symbol getSymbol() {
		return this.table.getSymbol(this);
	}

	public FeatureTable getTable() {
		return this.table;
	}

	public String toString() {
		return "GeodatabaseFeature [geometry=" + this.geometry
				+ ", attributes=" + this.attributes + ", table=" + this.table
				+ ", oid=" + this.objectId + "]";
	}
}

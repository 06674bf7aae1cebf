/*
 * Wraps one table of a Geopackage behind the FeatureTable interface by forwarding operations to
 * native methods keyed by the parent's handle and this table's index. Writes serialize features to
 * a JSON string with a "features" root via toJson. Reads turn native shape bytes and typed
 * attribute JSON back into GeopackageFeature objects. Queries submit callables to a shared pool,
 * and these call back into queryStatistics or queryIdsResult. Id results come back as an
 * IdFeatureResult that holds only ids, so features are fetched one at a time as its iterator is
 * walked. Most public methods return early with null, -1, an empty list or nothing when the handle
 * is 0.
 */
package com.esri.core.geodatabase;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.tasks.query.FeatureResultParser;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;
import com.esri.core.tasks.query.QueryParameters;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * Feature table in a Geopackage database.
 */
public final class GeopackageFeatureTable extends FeatureTable {

	/**
	 * Index of the table in the geopackage
	 */
	int tableIndex = -1;

	/**
	 * Message used when a method is not implemented
	 */
	private static final String unsupportedMessage = "Not supported yet.";

	/**
	 * Name of the feature table
	 */
	private final String tableName;

	/**
	 * Parent Geopackage instance
	 */
	private final Geopackage geopackage;

	/**
	 * The fields for the layer, cached after the first read.
	 */
	private List cachedFields = null;

	/**
	 * Spatial reference information
	 */
	private final SpatialReference spatialReference = SpatialReference
			.create(SpatialReference.WKID_WGS84);

	/**
	 * Resolves the name to a native index once, and every later native call, equals and hashCode
	 * use that index rather than the name. A null geopackage or one with handle 0 is rejected with
	 * NullPointerException. A name the native lookup answers with -1 is rejected with
	 * IllegalArgumentException.
	 */
	GeopackageFeatureTable(String tN, Geopackage ds) {

		if (null == ds || 0 == ds.getHandle())
			throw new NullPointerException("Input geopackage is not valid.");

		this.tableIndex = nativeGetTableIndex(ds.getHandle(), tN);
		if (tableIndex == -1)
			throw new IllegalArgumentException("Input table name is not valid.");

		this.tableName = tN;
		this.geopackage = ds;

	}

	/**
	 * Gets Geopackage instance.
	 * 
	 * @return instance of Geopackage
	 */
	public Geopackage getGeopackage() {
		return geopackage;
	}

	/**
	 * Gets native handle of parent Geopackage.
	 * 
	 * @return long Handle
	 */
	protected long getHandle() {
		return geopackage.getHandle();
	}

	/**
	 * Gets index of feature table.
	 * 
	 * @return Table/feature class index
	 */
	protected int getTableIndex() {
		return tableIndex;
	}

	/**
	 * Gets the name of the field that is used as the label of the feature.
	 * (n/a)
	 */
	String getDisplayFieldName() {
		// This empty string is what each IdFeatureResult built by this table receives as its
		// display field name.
		return "";
	}

	@Override
	public long addFeature(Feature feature) {
		// A handle of 0 and a null feature both give -1, the same value as a native add that
		// returns null, so callers cannot tell the three apart.
		if (this.getHandle() == 0)
			return -1;

		if (null == feature)
			return -1;

		String js = null;
		try {
			// Serialized with geometry and with the "features" root, the same shape addFeatures
			// sends, so the native add always receives one format whether given one feature or
			// many.
			js = toJson(new Feature[] { feature }, true, true);
		} catch (Exception exc) {
			throw new RuntimeException(exc);
		}
		// The native add returns the new ids; with a single input feature only the first entry is
		// read.
		long[] ids = nativeAddFeature(this.getHandle(), tableIndex, js);
		if (ids != null)
			return ids[0];

		return -1;
	}

	@Override
	public long[] addFeatures(List features) {

		if (this.getHandle() == 0)
			return null;
		String js = null;
		try {
			// toArray into Feature[] throws ArrayStoreException if the list holds anything that is
			// not a Feature; null entries are skipped by toJson, so the native add can receive
			// fewer features than the list size.
			js = toJson((Feature[]) features.toArray(new Feature[0]), true,
					true);
		} catch (Exception exc) {
			throw new RuntimeException(exc);
		}
		return nativeAddFeature(this.getHandle(), tableIndex, js);
	}

	public boolean checkFeatureExists(long id) {
		// hasNext on this iterator is true only when nativeCheckIDs, run by FeatureIterator on the
		// one-element array, returns a non-empty array.
		return getFeatures(new long[] { id }).iterator().hasNext();
	}

	/**
	 * Creates new feature with no attributes and no geometry.
	 * 
	 * @return Newly created feature.
	 * @throws TableException
	 */
	public GeopackageFeature createNewFeature() throws TableException {
		// The casts select the constructor taking an attribute map and a geometry, passing null
		// for both.
		return new GeopackageFeature((Map) null, (Geometry) null, this);
	}

	/**
	 * Creates new feature with given attributes and geometry.
	 * 
	 * @param attr
	 *            Attributes for new feature
	 * @param geom
	 *            Geometry for new feature
	 * @return Newly created feature.
	 * @throws TableException
	 */
	public GeopackageFeature createNewFeature(Map<String, Object> attr,
			Geometry geom) throws TableException {
		return new GeopackageFeature(attr, geom, this);
	}

	@Override
	public void deleteFeature(long id) {
		if (this.getHandle() == 0)
			return;
		// The single id is wrapped in an array so it goes through the same bulk native delete as
		// deleteFeatures.
		nativeDeleteRows(this.getHandle(), tableIndex, new long[] { id });
	}

	@Override
	public void deleteFeatures(long[] ids) {
		if (this.getHandle() == 0)
			return;
		nativeDeleteRows(this.getHandle(), tableIndex, ids);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GeopackageFeatureTable other = (GeopackageFeatureTable) obj;
		// Equality uses only the geopackage and the native table index, the same two fields
		// hashCode combines; the table name is not compared.
		if (geopackage == null) {
			if (other.geopackage != null)
				return false;
		} else if (!geopackage.equals(other.geopackage))
			return false;

		return tableIndex == other.tableIndex;
	}

	@Override
	public String getCopyright() {
		return null;
	}

	@Override
	public Envelope getExtent() {

		if (this.getHandle() == 0)
			return null;

		// The extent is accepted only as exactly four doubles, passed in order to the
		// four-argument Envelope constructor; null or any other length gives null.
		double[] ext = nativeGetExtent(this.getHandle(), tableIndex);
		if (ext != null && ext.length == 4)
			return new Envelope(ext[0], ext[1], ext[2], ext[3]);

		return null;
	}

	@Override
	public Feature getFeature(long id) {
		// With a null destination reference the geometry is returned without projection.
		return getFeature(id, null);
	}

	/**
	 * Gets feature with a certain ID in the table.
	 * 
	 * @param id
	 *            ID of the feature
	 * @param destSR
	 *            Spatial reference for the retrieved feature
	 * @return Feature with the given ID in the given spatial reference
	 */
	public Feature getFeature(long id, SpatialReference destSR) {
		if (this.getHandle() == 0)
			return null;

		// The geometry arrives as Esri shape bytes; null means there is no geometry to decode.
		byte[] esrishape = nativeGetGeometry(this.getHandle(), tableIndex, id);

		Geometry g = null;
		if (esrishape != null) {
			g = GeometryEngine.geometryFromEsriShape(esrishape,
					Geometry.Type.UNKNOWN);
			// Projection always starts from getSpatialReference, which is the fixed WGS84 field,
			// not a value read from the table.
			if (destSR != null)
				g = GeometryEngine.project(g, getSpatialReference(), destSR);
		}

		// Attributes come back as typed JSON and are parsed into a map by JsonUtils.
		Map<String, Object> attributes = JsonUtils
				.parseTypedJsonMap(nativeGetAttributes(this.getHandle(),
						tableIndex, id));
		// Null is returned only when there is neither a geometry nor any attribute; a row with
		// either one still yields a feature carrying the requested id.
		if (!attributes.isEmpty() || g != null) {
			return new GeopackageFeature(id, attributes, g, this);
		}

		return null;
	}

	@Override
	public FeatureResult getFeatures(long[] ids) {
		if (this.getHandle() == 0)
			return null;
		// This table is passed as both parent and feature table, with no output reference, so
		// iterated features are not projected; getFields here loads and caches the fields if
		// needed.
		return new IdFeatureResult(this, this, ids, null, getDisplayFieldName(),
				getObjectIdField(), getFields());
	}

	@Override
	public Field getField(String name) {
		if (this.getHandle() == 0)
			return null;

		// Name matching ignores case and returns the first matching field.
		for (Field f : (List<Field>) getFields()) {
			if (f.getName().equalsIgnoreCase(name))
				return f;
		}
		return null;
	}

	@Override
	public List getFields() {
		if (this.getHandle() == 0)
			return Collections.emptyList();

		// Fields are read natively once and then reused; if the native JSON is null the cache
		// stays null, so this call returns null and the next call asks again.
		if (null != this.cachedFields)
			return this.cachedFields;

		String json = null;
		try {
			json = nativeGetFields(this.getHandle(), tableIndex);
			if (json != null)
				this.cachedFields = Field.fromJson(json);
		} catch (Exception exc) {
			throw new RuntimeException(exc);
		}

		return this.cachedFields;
	}

	public Geometry.Type getGeometryType() {
		if (this.getHandle() == 0)
			return Geometry.Type.UNKNOWN;

		// The native layer reports the geometry type as a string, which JsonUtils turns into a
		// Geometry.Type.
		return JsonUtils.parseGeometryType(nativeGetGeometryType(
				this.getHandle(), tableIndex));
	}

	@Override
	public long getNumberOfFeatures() {
		if (this.getHandle() == 0)
			return -1;

		// -1 marks a closed handle, so it cannot be confused with the 0 of an empty table.
		return nativeGetRowCount(this.getHandle(), tableIndex);
	}

	public String getObjectIdField() {
		if (this.getHandle() == 0)
			return null;

		return nativeGetRowId(this.getHandle(), tableIndex);
	}

	@Override
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public boolean hasGeometry() {
		// will always return true
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// With a geopackage hash of 0 and index 2, result is first 31 and then 31*31+2 = 963.
		int result = prime
				+ ((geopackage == null) ? 0 : geopackage.hashCode());
		result = prime * result + tableIndex;
		return result;
	}

	@Override
	public boolean isEditable() {
		// A table counts as editable whenever its geometry type parses to something other than
		// UNKNOWN; a handle of 0 reports UNKNOWN and so is not editable.
		Geometry.Type t = getGeometryType();
		if (null != t && t != Geometry.Type.UNKNOWN)
			return true;

		return false;
	}

	@Override
	public Future queryFeatures(QueryParameters params, CallbackListener cb) {

		// The callable runs on the shared fixed pool; the Future yields its FeatureResult, and the
		// listener, if given, is also called on that pool thread.
		return SharedExecutors.fixedPool.submit(new QueryFeaturesCallable(this,
				params, cb));

	}

	/**
	 * Runs an aggregate query from the parameters' JSON and parses the returned JSON into a
	 * feature result. Without a listener a failure is rethrown wrapped in a RuntimeException. With
	 * a listener, onError is called, and then the finally block still calls onCallback with a null
	 * result, so listeners receive onCallback(null) after an error.
	 */
	FeatureResult queryStatistics(QueryParameters params, CallbackListener cb) {
		FeatureResult result = null;
		try {
			result = FeatureResultParser.fromJson(LocalGDBUtil.nativeQueryAggregateTableIdx(
					getHandle(), tableIndex, params.toJSON()));

		} catch (Exception exc) {
			if (cb == null)
				throw new RuntimeException(exc);

			cb.onError(exc);
		} finally {
			if (cb != null)
				cb.onCallback(result);
		}
		return result;
	}

	@Override
	public Future queryIds(QueryParameters params, CallbackListener cb) {
		return SharedExecutors.fixedPool.submit(new QueryIdsCallable(this,
				params, cb));
	}

	/**
	 * Resolves matching ids natively and wraps them in a lazy IdFeatureResult carrying the query's
	 * output spatial reference, so each feature is projected as it is iterated. Fields are passed
	 * as null here, unlike in getFeatures. Errors and listener calls follow the same order as in
	 * queryStatistics.
	 */
	FeatureResult queryIdsResult(QueryParameters params, CallbackListener cb) {
		FeatureResult result = null;
		try {
			long[] ids = LocalGDBUtil.nativeQueryIdsTableIdx(
					getHandle(), tableIndex, params.toJSON());
			result = new IdFeatureResult(this, this, ids,
					params.getOutSpatialReference(), this.getDisplayFieldName(),
					this.getObjectIdField(), null);

		} catch (Exception exc) {
			if (cb == null)
				throw new RuntimeException(exc);

			cb.onError(exc);
		} finally {
			if (cb != null)
				cb.onCallback(result);
		}
		return result;
	}

	/**
	 * Writes one JSON object. The "attributes" member, a typed JSON array embedded raw, is written
	 * only when attributes are non-empty. The "geometry" member is written only when a geometry
	 * exists and includeGeom is set, so a feature with neither becomes {}.
	 */
	private static String featureToJson(Feature feature, SpatialReference sr,
			boolean includeGeom) throws IOException {
		StringWriter sw = new StringWriter();
		JsonGenerator gen = new MappingJsonFactory().createJsonGenerator(sw);

		gen.writeStartObject();
		{

			// attributes
			if (!feature.getAttributes().isEmpty()) {
				Map<String, Object> attributes = feature.getAttributes();
				String attrJson = JsonUtils.mapToTypedJsonArray(attributes);
				gen.writeFieldName("attributes");
				gen.writeRawValue(attrJson);
			}

			// geometry
			if (feature.getGeometry() != null && includeGeom) {
				gen.writeFieldName("geometry");
				String geomRawJson = GeometryEngine.geometryToJson(sr,
						feature.getGeometry());

				gen.writeRawValue(geomRawJson);
			}
		}

		gen.writeEndObject();

		// Closing the generator flushes its buffered output into the StringWriter; reading the
		// buffer before this could return partial JSON.
		gen.close();

		return sw.getBuffer().toString();
	}

	/**
	 * Null features are skipped, and the first flag puts commas only between entries actually
	 * written. For example, [a, null, b] with the root gives { "features": [A,B]}, where A and B
	 * are the feature objects, and an empty or all-null array gives { "features": []}. Geometry is
	 * always written in getSpatialReference.
	 */
	protected String toJson(Feature[] features, boolean includeGeom,
			boolean includeRootElement) throws IOException {
		StringBuilder js = new StringBuilder();

		if (includeRootElement)
			js.append("{ \"features\": ");

		js.append('[');

		boolean first = true;
		for (Feature feature : features) {
			if (feature == null)
				continue;

			if (first) {
				String json = featureToJson(feature, getSpatialReference(),
						includeGeom);
				if (null != json) {
					js.append(json);
					first = false;
				}
			} else {

				String json = featureToJson(feature, getSpatialReference(),
						includeGeom);
				if (null != json) {
					js.append(',');
					js.append(json);
				}
			}
		}

		js.append(']');

		if (includeRootElement)
			js.append("}");

		return js.toString();
	}

	@Override
	public String toString() {
		return "GeopackageFeatureTable [Name=" + getTableName()
				+ ", geopackage=" + geopackage + "]";
	}

	@Override
	public void updateFeature(long id, Feature feature) {

		if (this.getHandle() == 0)
			return;

		// Geometry is stored separately as shape bytes before the attributes; a null geometry
		// leaves the stored geometry untouched.
		if (feature.getGeometry() != null) {
			nativeUpdateGeometry(this.getHandle(), tableIndex, id,
					GeometryEngine.geometryToEsriShape(feature.getGeometry()));
		}

		String js = null;
		try {
			// The JSON is built without geometry so only attributes reach the native attribute
			// update; a feature without attributes sends { "features": [{}]}.
			js = toJson(new Feature[] { feature }, false, true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		nativeUpdateAttributes(this.getHandle(), tableIndex, id, js);
	}

	/**
	 * Updates feature.
	 * 
	 * @param id
	 *            Feature ID
	 * @param geom
	 *            Updated geometry
	 * @throws TableException
	 */
	public void updateFeature(long id, Geometry geom) throws TableException {
		// Wraps just the geometry in a feature so the shared update path writes it, then sends
		// whatever attributes that feature reports.
		this.updateFeature(id, new GeopackageFeature((Map<String, Object>) null,
				geom, this));
	}

	/**
	 * Updates feature.
	 * 
	 * @param id
	 *            Feature ID
	 * @param attr
	 *            Updated attributes
	 * @throws TableException
	 */
	public void updateFeature(long id, Map<String, Object> attr)
			throws TableException {
		this.updateFeature(id, new GeopackageFeature(attr, (Geometry) null,
				this));
	}

	/**
	 * Updates feature.
	 * 
	 * @param id
	 *            Feature ID
	 * @param attr
	 *            Updated attributes
	 * @param geom
	 *            Updated geometry
	 * @throws TableException
	 */
	public void updateFeature(long id, Map<String, Object> attr, Geometry geom)
			throws TableException {
		// Both parts go through the single-feature update, geometry first and then attributes.
		this.updateFeature(id, new GeopackageFeature(attr, geom, this));
	}

	@Override
	public void updateFeatures(long[] ids, List features) {
		if (this.getHandle() == 0)
			return;

		// Ids and features are paired by position, and the loop length comes from ids, so features
		// needs at least ids.length entries. Each pair is written geometry first, then attributes,
		// as in the single update, and a serialization failure stops the loop part way.
		for (int i = 0; i != ids.length; ++i) {
			Geometry g = ((Feature) features.get(i)).getGeometry();
			if (g != null) {
				nativeUpdateGeometry(getHandle(), tableIndex, ids[i],
						GeometryEngine.geometryToEsriShape(g));
			}
			String js = null;
			try {
				js = toJson((new Feature[] { (Feature) features.get(i) }),
						false, true);
			} catch (Exception exc) {
				throw new RuntimeException(exc);
			}

			nativeUpdateAttributes(getHandle(), tableIndex, ids[i], js);

		}

	}

	/**
	 * Returns -1 for a name with no table, which the constructor turns into
	 * IllegalArgumentException.
	 */
	final native int nativeGetTableIndex(long handle, String name);

	final native String nativeGetChangedRows(long handle, int tableIndex,
			boolean includeValues, long timestamp);

	final native String nativeGetInsertedRows(long handle, int tableIndex,
			boolean includeValues, long timestamp);

	final native String nativeGetDeletedRows(long handle, int tableIndex,
			boolean includeValues, long timestamp);

	final native long nativeGetAddCount(long handle, int tableIndex);

	final native long nativeGetDeleteCount(long handle, int tableIndex);

	final native long nativeGetUpdateCount(long handle, int tableIndex);

	final native String nativeQueryAttachmentInfos(long handle, int tableIndex,
			long objectId);

	/**
	 * FeatureIterator passes the requested ids here, and only the returned array is iterated.
	 */
	final native long[] nativeCheckIDs(long handle, int tableIndex, long[] oids);

	final native String nativeGetSchema(long handle, int tableIndex);

	final native int nativeGetSpatialReference(long handle, int tableIndex);

	final native boolean nativeIsTable(long handle, int tableIndex);

	final native String nativeGetFields(long handle, int tableIndex);

	final native double[] nativeGetExtent(long handle, int tableIndex);

	final native String nativeGetGeometryType(long handle, int tableIndex);

	final native String nativeGetRowId(long handle, int tableIndex);

	final native long nativeGetRowCount(long handle, int tableIndex);

	final native String nativeGetGlobalId(long handle, int tableIndex);

	final native byte[] nativeGetGeometry(long handle, int tableIndex, long id);

	final native String nativeGetAttributes(long handle, int tableIndex,
			long id);

	/**
	 * Receives the JSON from toJson and returns the array of new ids that addFeature and
	 * addFeatures read.
	 */
	final native long[] nativeAddFeature(long handle, int tableIndex,
			String featuressJson);

	final native void nativeUpdateGeometry(long handle, int tableIndex,
			long objId, byte[] mpg_data);

	final native void nativeUpdateAttributes(long handle, int tableIndex,
			long objId, String json);

	final native void nativeDeleteRows(long handle, int tableIndex, long[] oids);

	final native void nativeDeleteAttachment(long handle, int tableIndex,
			long objId, long attId);

	final native void nativeUpdateAttachment(long handle, int tableIndex,
			long objectId, long attachmentId, String property, String value,
			String fileName);

	final native long nativeAddAttachment(long handle, int tableIndex,
			long objectId, String property, String value, String fileName);

	final native boolean nativeAttachmentsEnabled(long handle, int tableIndex);

	final native byte[] nativeRetrieveAttachment(long handle, int tableIndex,
			long objectId, long attachmentId);

}

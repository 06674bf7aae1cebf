package com.esri.core.geodatabase;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.tasks.query.FeatureResultParser;
import com.esri.core.internal.util.DateUtil;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.internal.util.TextUtil;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.EditInfo;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.core.tasks.query.RelatedQueryParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

import lombok.SneakyThrows;

/**
 * The GeodatabaseFeatureTable class allows performing various operations against
 * tables and layers in a local geodatabase. These operations include creating,
 * deleting, and updating features and attachments.
 * 
 */
public class GeodatabaseFeatureTable extends FeatureTable {

  /**
   * Message of the TableException thrown by testAllowGeometryUpdates when the layer metadata
   * forbids geometry edits.
   */
  private static final String geometryUpdateError = "Table does not allow geometry updates.";

  /**
   * Sentinel -1 passed as the last argument of the native inserted, deleted and changed row
   * queries in place of a real timestamp value.
   */
  private long getUnsetTimestamp() {
    return -1;
  }

  /**
   * The layer ID inside the geodatabase.
   */
  int layerIndex = -1;

  /**
   * The geodatabase container for this table or layer.
   */
  Geodatabase geodatabase = null;

  /**
   * Contains metadata for layer such as fields, records, and editing
   * capabilities.
   */
  LayerServiceInfo layerServiceInfo;

  /**
   * Caches the edit fields info in the layer.
   */
  EditFieldsInfo editFieldsInfo;

  /**
   * Contains metadata relationships in layer.
   */
  List<Relationship> relationships;

  /**
   * Constructor that does nothing.
   */
  GeodatabaseFeatureTable() {
    super();
  }

  /**
   * Constructor that initializes the layer ID and container geodatabase.
   * Creates metadata for layer.
   * 
   * @param layerIndex
   *          The layer ID inside the geodatabase.
   * @param geodatabase
   *          The geodatabase containing the table or layer.
   */
  GeodatabaseFeatureTable(int layerIndex, Geodatabase geodatabase) {
    // The schema JSON is fetched once and parsed twice. A JsonParser is used up by one pass, so
    // LayerServiceInfo and the relationships each get a fresh parser over the same string. Any
    // parse failure is rethrown unchecked, so construction fails instead of leaving a half-filled
    // table.
    super();

    this.layerIndex = layerIndex;
    this.geodatabase = geodatabase;
    // getHandle dereferences geodatabase, so a null geodatabase fails here with a
    // NullPointerException.
    String s = nativeGetSchema(getHandle(), this.layerIndex);

    JsonFactory f = new JsonFactory();
    try {
      JsonParser p = f.createJsonParser(s);
      layerServiceInfo = LayerServiceInfo.fromJson(p);
      p.close();

      // Cached copy read by getEditInfo; getEditFieldsInfo reads layerServiceInfo directly
      // instead.
      editFieldsInfo = layerServiceInfo.getEditFieldsInfo();

      p = f.createJsonParser(s);
      relationships = Relationship.listFromJson(p, geodatabase);
      p.close();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Loads a feature at a given row ID (OID).
   * 
   * @param oid
   *          The row ID (OID) of the feature to load.
   * @param sref
   *          The output spatial reference for the feature's geometry.
   * @param outFields
   *          The list of output fields for the feature.
   * @return The feature.
   */
  Feature loadFeature(long oid, SpatialReference sref, List outFields)
      {
	  
	// A handle of 0 or layerIndex -1 means the table is not bound to an open geodatabase. Return
	// null without calling native code.
	if(getHandle() == 0 || layerIndex == -1)
		return null;

    Geometry geom = null;

    // Null shape bytes mean the row has no geometry. UNKNOWN lets the shape bytes decide the
    // geometry type.
    byte[] wkb = nativeGetGeometry(getHandle(), layerIndex, oid);
    if (wkb != null) {
      geom = GeometryEngine.geometryFromEsriShape(wkb, Geometry.Type.UNKNOWN);

      // Without an output spatial reference the geometry stays in the native
      // spatial reference
      if (sref != null)
        geom = GeometryEngine.project(geom, getSpatialReference(), sref);
    }

    // An empty or null outFields list reaches native code as null, not as an empty array.
    List outFieldNames = new ArrayList();
    if (outFields != null) {
      for (Field fld : (List<Field>) outFields) {
        outFieldNames.add(fld.getName());
      }
    }

    if (outFieldNames.isEmpty())
      outFieldNames = null;

    Map attrs = JsonUtils.parseTypedJsonMap(nativeGetAttributes(getHandle(), layerIndex,
        oid, outFieldNames == null ? null : (String[]) outFieldNames
            .toArray(new String[outFieldNames.size()])));

    // A row counts as absent only when it has neither attributes nor geometry. This is how an
    // unknown OID comes back as null.
    if (attrs.isEmpty() && geom == null)
      return null;

    return new GeodatabaseFeature(oid, attrs, geom, this);
  }

  /**
   * Expects the parser on the START_OBJECT of one feature and leaves it on that feature's
   * END_OBJECT, so the caller's nextToken moves to the next element. Only "geometry" and
   * "attributes" are read. The result is null when the parser is not on an object or when there is
   * no "attributes" member, so a geometry-only object yields null.
   */
  private Feature parseFeature(JsonParser p) {
    Feature f = null;
    Geometry g = null;
    Map attributeMap = null;

    if (p.getCurrentToken() != JsonToken.START_OBJECT)
	{
      return null;
	}

    try {
      while (p.nextToken() != JsonToken.END_OBJECT) {
        String key = p.getCurrentName();
        // Move from the member name to its value.
        p.nextToken();

        if ("geometry".equals(key)) {
          g = JsonUtils.readGeometry(p);
        } else if ("attributes".equals(key)) {
          attributeMap = JsonUtils.parseTypedMap(p);
        } else {
          // Skips a whole nested object or array under an unrecognised key; does nothing for a
          // scalar value.
          p.skipChildren();
        }
      }

      if (attributeMap != null) {
        long oid = -1;
        Object value = attributeMap.get(getObjectIdField());
        if (value != null) {
          // Only Integer and Long values are taken as the OID. Any other type, or a missing field,
          // leaves oid at -1.
          if (value instanceof Integer) {
            oid = (Integer) value;
          } else if (value instanceof Long) {
            oid = (Long) value;
          }
        }

        f = new GeodatabaseFeature(oid, attributeMap, g, this);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    return f;
  }

  /**
   * Queries a feature table using an aggregate query. Returns a feature set
   * with the results of an aggregate query.
   * 
   * @param qp
   *          The query parameters for the aggregate query.
   * @return The feature set with the results of the aggregate query.
   */
  private FeatureResult queryAggregate(QueryParameters qp) {
    // Aggregate results are parsed in full here. A plain query, by contrast, returns only ids and
    // loads rows lazily.
    String values = LocalGDBUtil.nativeQueryAggregate(getHandle(), layerIndex, qp.toJSON());

    return FeatureResultParser.fromJson(values);
  }

  /**
   * Converts a feature to JSON.
   */
  private static String featureToJson(Feature f, SpatialReference sr, boolean writeGeometry)
      throws IOException {
    // Writes {"attributes": ..., "geometry": ...}. A member is left out when the attributes are
    // empty, or when the geometry is null or writeGeometry is false, so a bare feature yields
    // "{}". Both values are written raw and must already be valid JSON.
    StringWriter writer = new StringWriter();

    MappingJsonFactory factory = new MappingJsonFactory();
    JsonGenerator generator = factory.createJsonGenerator(writer);

    generator.writeStartObject();

    if (!f.getAttributes().isEmpty()) {
      Map attrs = f.getAttributes();

      generator.writeFieldName("attributes");
      generator.writeRawValue(JsonUtils.mapToTypedJsonArray(attrs));
    }

    if (f.getGeometry() != null && writeGeometry) {
      generator.writeFieldName("geometry");
      // The geometry is serialized with sr attached; the caller passes the table's spatial
      // reference.
      generator.writeRawValue(GeometryEngine.geometryToJson(sr, f.getGeometry()));
    }

    generator.writeEndObject();

    // Closing flushes the generator into the writer; reading the buffer before this could miss
    // buffered output.
    generator.close();

    return writer.getBuffer().toString();
  }

  /**
   * Converts a set of features to JSON.
   * 
   * @param features
   *          The feature set.
   * @param writeGeometry
   *          Flag to include the geometry in JSON. true for geometry, false for
   *          no geometry.
   * @param withFeatureArrayObject
   *          Flag to wrap the array in a "features" object. true to wrap,
   *          false for the bare array.
   * @return The feature set as a JSON string.
   */
  @SuppressWarnings("rawtypes")
  private String featuresToJson(Feature[] features, boolean writeGeometry,
      boolean withFeatureArrayObject) throws IOException {
    // Example: two features give [{...},{...}], or { "features": [{...},{...}]} when wrapped. Null
    // entries are skipped. isFirst stays true until something is written, so leading nulls never
    // produce a leading comma. No usable features give "[]".
    boolean isFirst = true;

    StringBuilder sb = new StringBuilder();

    if (withFeatureArrayObject)
      sb.append("{ \"features\": ");

    sb.append('[');

    for (Feature f : features) {
      if (f == null)
        continue;

      if (isFirst) {
        String s = featureToJson(f, getSpatialReference(), writeGeometry);
        if (s != null) {
          sb.append(s);
          isFirst = false;
        }
      } else {
        String s = featureToJson(f, getSpatialReference(), writeGeometry);
        if (s != null) {
          sb.append(',');
          sb.append(s);
        }
      }
    }

    sb.append(']');

    if (withFeatureArrayObject)
      sb.append("}");

    return sb.toString();
  }

  /**
   * Converts a JSON string representing a set of features to a list of
   * Feature objects.
   * 
   * @param json
   *          The JSON string.
   * @return The list of Feature objects or null.
   */
  @SuppressWarnings("rawtypes")
  private List parseFeatures(String json) {
    // Returns null when the text does not open with an object. Feature objects without attributes
    // are dropped by parseFeature.
    List features = new ArrayList();

    try {
      JsonParser p = JsonUtils.createParserFromString(json);

      if (!JsonUtils.isStartObject(p))
        return null;

      while (p.getCurrentToken() != JsonToken.END_OBJECT) {
        String key = p.getCurrentName();
        p.nextToken();

        if ("features" == key && JsonToken.START_ARRAY == p.getCurrentToken()) {
          while (p.nextToken() != JsonToken.END_ARRAY) {
            Feature f = parseFeature(p);

            if (f != null) {
              features.add(f);
            }
          }
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    return features;
  }

  /**
   * Returns an iterable list of only those fields that were requested by the
   * caller.
   * 
   * @param out_fields
   *          Array of out fields to resolve.
   * @return List of resolved fields.
   */
  @SuppressWarnings("rawtypes")
  private List resolveOutFields(String[] out_fields) {
    // A null or empty request, or one containing "*", returns every table field. Otherwise only
    // matching table fields are kept, in table order. Matching is case-sensitive and unknown names
    // are dropped silently. Example: {"NAME","bogus"} gives just the NAME field.
    List fields = getFields();
    if (fields == null || fields.isEmpty() || out_fields == null || out_fields.length == 0)
      return fields;

    List requested = Arrays.asList(out_fields);
    if (requested.contains("*"))
      return fields;

    List l = new ArrayList(); // ArrayList<Field>

    for (Field f : (List<Field>) fields) {
      if (requested.contains(f.getName()))
        l.add(f);
    }

    return l;
  }

  /**
   * Parses the JSON string from JNI for related records query
   * 
   * @param json
   *          The JSON string with the related record groups.
   * @param table
   *          The related table.
   * @param spatialRefernce
   *          The output spatial reference.
   * @return Map of object ID to the FeatureResult of its related records.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private Map parseRelatedRecords(String json, GeodatabaseFeatureTable table,
      SpatialReference spatialRefernce) {
    // Expects {"relatedRecordGroups":[{"objectId":n,"relatedRecords":[ids]}]}. Example:
    // {"objectId":7,"relatedRecords":[3,9]} maps 7L to a lazy result over ids {3,9} in the related
    // table. Keys are Long, so lookups must use a Long. Groups without objectId keep -1 and are
    // dropped. Returns null when the text is not an object.
    Map map = new HashMap();
    try {
      JsonParser p = JsonUtils.createParserFromString(json);

      // if there are no related records..
      if (!JsonUtils.isStartObject(p))
        return null;

      while (p.nextToken() != JsonToken.END_OBJECT) {

        String key = p.getCurrentName();
        p.nextToken();

        if ("relatedRecordGroups".equals(key)) {
          if (JsonToken.START_ARRAY == p.getCurrentToken()) {

            while (p.nextToken() != JsonToken.END_ARRAY) {
              String groupKey = null;
              Long oid = -1L;
              ArrayList arrayList = new ArrayList();

              while (p.nextToken() != JsonToken.END_OBJECT) {
                groupKey = p.getCurrentName();
                p.nextToken();

                if ("objectId".equals(groupKey)) {
                  oid = p.getLongValue();
                } else if ("relatedRecords".equals(groupKey)) {
                  if (JsonToken.START_ARRAY == p.getCurrentToken()) {
                    while (p.nextToken() != JsonToken.END_ARRAY) {
                      arrayList.add(p.getLongValue());
                    }
                  } else {
                    p.skipChildren();
                  }
                }
              }
              if (oid != -1L) {
                // Unbox the collected Long ids into the primitive array the result expects.
                long[] values = new long[arrayList.size()];
                int i = 0;
                for (Iterator<Long> it = arrayList.iterator(); it.hasNext();) {
                  long value = it.next();
                  values[i++] = value;
                }
                // This table is the owner whose handle is used; the related table supplies the
                // layer, fields and ids.
                FeatureResult result = new GeodatabaseFeatureResult(this, table, values,
                    spatialRefernce, table.getDisplayField(), table.getObjectIdField(),
                    table.getFields());
                map.put(oid, result);
              }
            }
          } else {
            p.skipChildren();
          }
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    return map;
  }

  /**
   * Queries a feature table. Returns a FeatureResult object containing Feature
   * objects.
   * 
   * @param qp
   *          The query parameters.
   * @return The FeatureResult object containing different Feature objects.
   */
  private FeatureResult queryFeatureResult(QueryParameters qp) {
    // Only ids are fetched now. Each feature is loaded later, one by one, while the result is
    // iterated, using the query's output spatial reference and resolved fields.
    long[] ids = LocalGDBUtil.nativeQueryIds(getHandle(), layerIndex, qp.toJSON());
    List outFields = resolveOutFields(qp.getOutFields());

    return new GeodatabaseFeatureResult(this, this, ids, qp.getOutSpatialReference(),
        getDisplayField(), getObjectIdField(), outFields);
  }

  /**
   * Get the symbol of interest that is used by the renderer to draw a specified
   * feature.
   * 
   * @param feature
   *          The feature whose symbol is requested.
   * @return The symbol of interest.
   */
  Symbol getSymbol(Feature feature) {
    // Null when the layer has no drawing info or no renderer.
    DrawingInfo di = layerServiceInfo.getDrawingInfo();
    if (di == null)
      return null;

    Renderer renderer = di.getRenderer();
    if (renderer == null)
      return null;

    return renderer.getSymbol(feature);
  }

  /**
   * Adds an attachment to a feature. When the attachment is added
   * successfully, the row ID (OID) of the new attachment will be returned.
   * Otherwise, -1 will be returned. An exception is thrown in the case of an
   * invalid input.
   * 
   * @param oid
   *          The row ID (OID) of the feature to add the attachment to.
   * @param file
   *          The file to attach.
   * @param contentType
   *          The type of the attachment.
   * @param filename
   *          The name to give to the attachment. Optional. If null, uses the
   *          name of the file.
   * @return The row ID (OID) of the attachment. -1 if the operation failed.
   */
  public long addAttachment(long oid, File file, String contentType, String filename)
      throws FileNotFoundException {

	  // An unbound table returns -1 before any argument check, so invalid arguments only throw on
	  // a bound table.
	  if(getHandle() == 0 || layerIndex == -1)
			return -1;
		
    if (contentType == null || contentType.trim().isEmpty())
      throw new IllegalArgumentException("Content type cannot be null or empty.");

    if (file == null)
      throw new IllegalArgumentException("File cannot be null.");

    if (!file.exists())
      throw new FileNotFoundException("File cannot be found.");

    long attachmentID = -1;
    try {
      // The absolute path keeps native code independent of the working directory. A null filename
      // falls back to the file's own name.
      attachmentID = nativeAddAttachment(getGeodatabase().getHandle(), layerIndex, oid,
          file.getAbsolutePath(), contentType, filename != null ? filename : file.getName());

    } catch (Exception e) {

      throw new RuntimeException(e);
    }

    return attachmentID;
  }

  /**
   * Asynchronously adds an attachment to a feature. When the attachment is
   * added successfully, the row ID (OID) of the new attachment is passed to
   * the listener. Otherwise, -1 is passed. An exception is thrown in the case
   * of an invalid input.
   * 
   * @param oid
   *          The row ID (OID) of the feature to add the attachment to.
   * @param file
   *          The file to attach.
   * @param contentType
   *          The type of the attachment.
   * @param filename
   *          The name to give to the attachment. Optional. If null, uses the
   *          name of the file.
   * @param listener
   *          The callback listener to notify when the operation is complete.
   *          Optional.
   * @return The Future object that can be used to track the progress of the
   *         task.
   */
  public Future addAttachment(final long oid, final File file, 
      final String contentType, final String filename, final CallbackListener<Long> listener)
      throws FileNotFoundException {
	  
	// Validation runs on the caller's thread, so bad arguments throw here and are never sent to
	// the listener. An unbound table yields a null Future.
	if(getHandle() == 0 || layerIndex == -1)
			return null;
	  
    if (contentType == null || contentType.trim().isEmpty())
      throw new IllegalArgumentException("Content type cannot be null or empty.");

    if (file == null)
      throw new IllegalArgumentException("File cannot be null.");

    if (!file.exists())
      throw new FileNotFoundException("File cannot be found.");

    Callable<Long> op = new Callable<Long>() {

      @Override
      public Long call() {
        long attachmentID;
        try {
          attachmentID = nativeAddAttachment(getGeodatabase().getHandle(), layerIndex, oid, file
              .getAbsolutePath(), contentType, filename != null ? filename : file.getName());

        } catch (Exception e) {
          // On failure the listener receives onError and then onCallback(-1). The Future always
          // completes normally, with -1 on failure.
          attachmentID = -1;
          if (listener != null) {
            listener.onError(e);
          }
        }
        final Long attachmentIDOut = attachmentID;

        if (listener != null) {
          listener.onCallback(attachmentIDOut);
        }
        return attachmentIDOut;
      }
    };

    return SharedExecutors.fixedPool.submit(op);
  }

  /**
   * Adds a single feature.
   * 
   * @param feature
   *          The feature to add.
   * @return The row ID (OID) of the new feature.
   */
  @Override
  public long addFeature(Feature feature) {

    // If null feature passed, do nothing.
    if (feature == null)
      return -1;
    
    if(getHandle() == 0 || layerIndex == -1)
		return -1;

    String json = null;
    try {
      // A single feature is sent wrapped as {"features":[...]} with geometry; only the first
      // returned OID is used.
      json = featuresToJson(new Feature[] { feature }, true, true);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    long[] oids = nativeAddFeature(getHandle(), layerIndex, json);

    return oids != null ? oids[0] : -1L;
  }

  /**
   * Adds each feature in the list to the table.
   * 
   * @param features
   *          The list of features to add.
   * @return The list of row IDs (OIDs) of the new features or null if the
   *         features could not be added.
   */
  @Override
  public long[] addFeatures(List features) {
	  
    if(getHandle() == 0 || layerIndex == -1)
		return null;

    String json = null;
    try {
      // The list may hold only Feature instances; anything else fails the array store. Null
      // entries are skipped during serialization.
      json = featuresToJson((Feature[]) features.toArray(new Feature[0]), true, true);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    long[] oids = nativeAddFeature(getHandle(), layerIndex, json);

    return oids != null ? oids : null;
  }

  /**
   * Checks if the table allows adding new features and attachments.
   * 
   * @return true if adding is allowed; else false.
   */
  public boolean canCreate() {
    LayerServiceInfo lsi = layerServiceInfo;
    if (lsi == null)
      return false;

    return lsi.getCapabilities().isCreateSupported();
  }

  /**
   * Checks if the table allows deleting features and attachments. This method
   * checks at the layer service level and does not perform a check on a feature
   * by feature basis.
   * 
   * @return true if the layer supports deletes; else false.
   */
  public boolean canDelete() {
    LayerServiceInfo lsi = layerServiceInfo;
    if (lsi == null)
      return false;

    return lsi.getCapabilities().isDeleteSupported();
  }

  /**
   * Checks if a feature can be deleted.
   * 
   * @param f
   *          The row ID (OID) of the feature to check.
   * @return true if the feature can be deleted; otherwise, false.
   */
  public boolean canDelete(long f) {
	  
    if(getHandle() == 0 || layerIndex == -1)
		return false;
    
	// The per-feature native check runs only when the layer allows deletes at all.
	return canDelete() ? nativeCanDelete(getHandle(), layerIndex, f) : false;
  }

  /**
   * Checks if the table allows updating features and attachments. This method
   * checks at the layer service level and does not perform a check on a feature
   * by feature basis.
   * 
   * @return true if the layer supports updates; else false.
   */
  public boolean canUpdate() {
    LayerServiceInfo lsi = layerServiceInfo;
    if (lsi == null)
      return false;

    return lsi.getCapabilities().isUpdateSupported();
  }

  /**
   * Checks if a feature can be updated.
   * 
   * @param f
   *          The row ID (OID) of the feature to check.
   * @return true if the feature can be updated; otherwise, false.
   */
  public boolean canUpdate(long f) {
	  
    if(getHandle() == 0 || layerIndex == -1)
		return false;
    
	// The per-feature native check runs only when the layer allows updates at all.
	return canUpdate() ? nativeCanUpdate(getHandle(), layerIndex, f) : false;
  }

  /**
   * Checks if this table allows updating the geometry of a feature.
   * 
   * @return true if this table allow updating the geometry of a feature.
   */
  public boolean canUpdateGeometry() {
    LayerServiceInfo lsi = layerServiceInfo;
    if (lsi == null)
      return false;

    return lsi.isAllowGeometryUpdates();
  }

  /**
   * Checks if a given feature's ID is found in a table.
   * 
   * @param id
   *          The row ID (OID) of the feature to check.
   * @return True if the feature's ID is found; else false.
   */
  public boolean checkFeatureExists(long id) {

    // Run query to see if feature can be retrieved and exists
    return getFeatures(new long[] { id }).iterator().hasNext();
  }

  /**
   * Replaces a query's empty or null output fields with "*", otherwise trims
   * them and adds the Object ID field.
   * 
   * @param qp
   *          The query parameters.
   */
  protected void checkOutFields(QueryParameters qp) {
    // Mutates qp in place. Example: {" NAME ","POP"} with OID field OBJECTID becomes
    // {"NAME","POP","OBJECTID"}. {"*"} is left as {"*"}, and null or empty becomes {"*"}. Entries
    // must not be null, since each one is trimmed.
    if (qp == null)
      return;

    String[] out_fields = qp.getOutFields();
    if (out_fields == null || out_fields.length == 0) {
      out_fields = new String[] { "*" };
      qp.setOutFields(out_fields);
      return;
    }

    // create a list of trimmed names
    List fields = new ArrayList();

    for (String field : out_fields)
      fields.add(field.trim());

    // add the ObjectId field if it is not requested yet
    String objectIdField = getObjectIdField();
    // Adding the OID field makes every loaded feature carry its id.
    if (TextUtil.isNotEmpty(objectIdField) && !fields.contains(objectIdField)
        && !fields.contains("*")) {
      fields.add(objectIdField);
    }

    out_fields = (String[]) fields.toArray(new String[0]);
    qp.setOutFields(out_fields);
  }
  
  /**
   * Clears any pending edits.
   */
  public void clearEdits() {
    if (getHandle() == 0 || layerIndex == -1) // if layerIndex is -1, it implies GeodatabaseFeatureTable was not initialized properly.
      return;
    nativeRevertChanges(getGeodatabase().getHandle(), layerIndex);
  }

  /**
   * Creates an unattached feature using a template and geometry.
   * 
   * @param template
   *          The template to use.
   * @param geometry
   *          The geometry for the feature.
   * @return The unattached feature created.
   * @throws TableException
   */
  public GeodatabaseFeature createFeatureWithTemplate(FeatureTemplate template, Geometry geometry)
      throws TableException {
    // Null when there is no template or no prototype; the geometry may be null.
    if (template == null || template.getPrototype() == null)
      return null;

    return new GeodatabaseFeature(template.getPrototype(), geometry, this);
  }

  /**
   * Creates an unattached feature from the first template of the given feature
   * type and the given geometry.
   * 
   * @param t
   *          The feature type to use.
   * @param geometry
   *          The geometry to use for the feature.
   * @return An unnattached feature, or null if the type has no templates.
   * @throws TableException
   */
  public GeodatabaseFeature createFeatureWithType(FeatureType t, Geometry geometry)
      throws TableException {
    // t must not be null; only its first template is used.
    if (t.getTemplates().length > 0)
      return new GeodatabaseFeature(t.getTemplates()[0].getPrototype(), geometry, this);

    return null;
  }

  /**
   * Creates an unattached feature without attributes and geometry.
   * 
   * @return An unnattached feature.
   * @throws TableException
   */
  public GeodatabaseFeature createNewFeature() throws TableException {
    return new GeodatabaseFeature(null, null, this);
  }

  /**
   * Creates an unattached feature having the attributes and geometry
   * specified.
   * 
   * @param attributes
   *          The attributes for the feature.
   * @param geometry
   *          The geometry for the feature.
   * @return The unattached feature created.
   * @throws TableException
   */
  public GeodatabaseFeature createNewFeature(Map<String, Object> attributes, Geometry geometry)
      throws TableException {
    return new GeodatabaseFeature(attributes, geometry, this);
  }

  /**
   * Deletes an attachment from a feature.
   * 
   * @param oid
   *          The row ID (OID) of the feature from which to delete the
   *          attachment.
   * @param ai
   *          The row ID (OID) of the attachment to delete.
   * @param listener
   *          The listener that will be notified when the operation is
   *          complete. Optional.
   * @return The Future object that can be used to track the progress of the
   *         task.
   */
  public Future deleteAttachment(final long oid, final long ai, final CallbackListener<Void> listener) {
	  
    // The listener gets onCallback(null) even after onError. The Future always completes normally.
    if(getHandle() == 0 || layerIndex == -1)
		return null;
    
	return SharedExecutors.fixedPool.submit(new Callable<Void>() {

      @Override
      public Void call() {
        try {
          nativeDeleteAttachment(getGeodatabase().getHandle(), layerIndex, oid, ai);
        } catch (Exception e) {
          if (listener != null)
            listener.onError(e);
        }

        if (listener != null)
          listener.onCallback(null);

        return null;
      }
    });
  }

  /**
   * Deletes an attachment from a feature.
   * 
   * @param oid
   *          The row ID (OID) of the feature from which to delete the
   *          attachment.
   * @param ai
   *          The row ID (OID) of the attachment to delete.
   */
  public void deleteAttachment(long oid, long ai) {
	  
    if(getHandle() == 0 || layerIndex == -1)
		return; 
    
	nativeDeleteAttachment(getGeodatabase().getHandle(), layerIndex, oid, ai);
  }

  /**
   * Deletes attachments from a feature.
   * 
   * @param oid
   *          The row ID (OID) of the feature from which to delete the
   *          attachment.
   * @param ai
   *          An array of row IDs (OID) of the attachments to delete. Cannot be
   *          null.
   * @param listener
   *          The listener that will be notified when the operation is
   *          complete. Optional.
   * @return The Future object that can be used to track the progress of the
   *         task.
   */
  public Future deleteAttachments(final long oid, final long[] ai, final CallbackListener<Void> listener) {
	  
    if(getHandle() == 0 || layerIndex == -1)
		return null;
    
	return SharedExecutors.fixedPool.submit(new Callable<Void>() {

      @Override
      public Void call() {
        try {
          // A null ai fails inside the task and is reported through onError.
          for (long id : ai) {
            // Cancelling with interrupt stops the remaining deletions, and those already done stay
            // done. The listener is still called back.
            if (Thread.currentThread().isInterrupted())
              break;

            nativeDeleteAttachment(getGeodatabase().getHandle(), layerIndex, oid, id);
          }
        } catch (Exception e) {
          if (listener != null)
            listener.onError(e);
        }

        if (listener != null)
          listener.onCallback(null);

        return null;
      }
    });
  }

  /**
   * Deletes a feature with the given row ID (OID).
   * 
   * @param oid
   *          The row ID (OID) for the feature to delete.
   */
  @Override
  public void deleteFeature(long oid) {
	 
    if(getHandle() == 0 || layerIndex == -1)
		return; 
    
	nativeDeleteRows(getHandle(), layerIndex, new long[] { oid });
  }

  /**
   * Deletes features with the given row IDs (OIDs).
   * 
   * @param oids
   *          The array of row IDs (OIDs) to delete.
   */
  @Override
  public void deleteFeatures(long[] oids) {
	  
    if(getHandle() == 0 || layerIndex == -1)
		return; 
    
	nativeDeleteRows(getHandle(), layerIndex, oids);
  }

  @Override
  public boolean equals(Object obj) {
    // Equality depends only on the geodatabase and layerIndex, so two instances over the same
    // layer are equal. This must stay in step with hashCode.
    if (this == obj)
      return true;

    if (obj == null)
      return false;

    if (getClass() != obj.getClass())
      return false;

    GeodatabaseFeatureTable other = (GeodatabaseFeatureTable) obj;
    if (geodatabase == null) {
      if (other.geodatabase != null)
        return false;
    } else if (!geodatabase.equals(other.geodatabase))
      return false;

    if (layerIndex != other.layerIndex)
      return false;

    return true;
  }

  /**
   * Gets the features that have been added.
   * 
   * @return The list of features that have been added.
   */
  public List getAddedFeatures() {
	  
    if(getHandle() == 0 || layerIndex == -1)
		return null; 
	  
	// true is the wkt flag, and the unset timestamp sentinel fills the date argument.
	String json = nativeGetInsertedRows(getHandle(), layerIndex, true, getUnsetTimestamp());
    return json != null ? parseFeatures(json) : null;
  }

  /**
   * Returns the number of inserted or added features.
   * 
   * @return The number of inserted or added features.
   */
  public long getAddedFeaturesCount() {
    // Unlike most natives here, the count queries run without the bound-table check.
    return nativeGetAddCount(getHandle(), layerIndex);
  }

  /**
   * Gets the table's capabilities as a String.
   * 
   * @return The table's capabilities as a String. null if no layer metadata
   *         is available.
   */
  public String getCapabilities() {
    LayerServiceInfo lsi = layerServiceInfo;
    if (lsi == null)
      return null;

    // Return the capabilities
    return lsi.getCapabilities().toString();
  }

  /**
   * Returns the copyright of the layer.
   * 
   * @return The copyright text of the layer.
   */
  @Override
  public String getCopyright() {
    LayerServiceInfo lsi = layerServiceInfo;
    return lsi != null ? lsi.getCopyrightText() : null;
  }

  /**
   * Returns the default definition query associated with the layer.
   * 
   * @return The default definition query associated with the layer.
   */
  public String getDefaultDefinitionExpression() {
    LayerServiceInfo lsi = layerServiceInfo;
    if (lsi == null)
      return null;

    return lsi.getDefinitionExpression();
  }

  /**
   * Gets the features that have been deleted.
   * 
   * @return The list of features that have been deleted.
   */
  public List getDeletedFeatures() {
	  
    if(getHandle() == 0 || layerIndex == -1)
		return null; 
	  
	String json = nativeGetDeletedRows(getHandle(), layerIndex, true, getUnsetTimestamp());
    return json != null ? parseFeatures(json) : null;
  }

  /**
   * Returns the number of deleted features.
   * 
   * @return The number of deleted features.
   */
  public long getDeletedFeaturesCount() {
    return nativeGetDeleteCount(getHandle(), layerIndex);
  }

  /**
   * Returns the description of the layer.
   * 
   * @return The description of the layer.
   */
  public String getDescription() {
    LayerServiceInfo lsi = layerServiceInfo;
    return lsi != null ? lsi.getDescription() : null;
  }

  /**
   * Returns the display field for the table.
   * 
   * @return The display field for the table.
   */
  public String getDisplayField() {
    LayerServiceInfo lsi = layerServiceInfo;
    if (lsi == null)
      return null;

    return lsi.getDisplayField();
  }

  /**
   * Returns EditFieldsInfo object, which contains field names for fields in the
   * feature table.
   * 
   * @return EditFieldsInfo object.
   */
  public EditFieldsInfo getEditFieldsInfo() {
    LayerServiceInfo lsi = layerServiceInfo;
    if (lsi == null)
      return null;

    return lsi.getEditFieldsInfo();
  }

  /**
   * Returns an EditInfo object for a given feature, which contains the name of
   * the user who created or edited the feature, as well as the date that the
   * feature was created or edited.
   * 
   * @param gdbf
   *          The feature for which edit info is needed.
   * @param action
   *          The action type (CREATION or EDIT).
   * @return EditInfo object.
   */
  public EditInfo getEditInfo(GeodatabaseFeature gdbf, EditInfo.ACTION_TYPE action) {
    if (layerServiceInfo == null)
      return null;

    EditFieldsInfo efi = editFieldsInfo;
    if (efi == null)
      return null;

    String editorValue = null;
    // Long.MIN_VALUE marks "no date found". If DateUtil.toMillis returns it, the date also counts
    // as absent.
    long dateLongValue = Long.MIN_VALUE;
    Object dateValue = null;

    // Every action other than EDIT, including CREATION, reads the creator fields.
    switch (action) {
    case EDIT:
      // The stored value is cast to String, so a non-string value throws ClassCastException.
      if (efi.getEditorField() != null)
        editorValue = (String) gdbf.getAttributeValue(efi.getEditorField());

      if (efi.getEditDateField() != null) {
        dateValue = gdbf.getAttributeValue(efi.getEditDateField());
        dateLongValue = DateUtil.toMillis(dateValue);
      }

      break;
    default:
      // Same String cast as above, for the creator field.
      if (efi.getCreatorField() != null)
        editorValue = (String) gdbf.getAttributeValue(efi.getCreatorField());

      if (efi.getCreationDateField() != null) {
        dateValue = gdbf.getAttributeValue(efi.getCreationDateField());
        dateLongValue = DateUtil.toMillis(dateValue);
      }

      break;
    }

    // An EditInfo is returned only when there is a non-empty user name or a date; otherwise the
    // result is null.
    if ((editorValue != null && editorValue.length() != 0) || dateLongValue != Long.MIN_VALUE) {
      return new EditInfo(editorValue, dateLongValue, action);
    }

    return null;
  }

  /**
   * Returns a list of all editable fields in the table.
   * 
   * @return List of editable fields in the table.
   */
  public List getEditableAttributeFields() {
    LayerServiceInfo lsi = layerServiceInfo;
    if (lsi == null)
      return null;

    List editableFields = new ArrayList();
    for (Field fld : lsi.getFields()) {
      if (fld.isEditable())
        editableFields.add(fld);
    }
    return editableFields;
  }

  /**
   * Returns the extent of all the features in a table. The dimensions of the
   * extent correspond to the spatial reference used by the table.
   * 
   * @return The extent of all the features in a table.
   */
  @Override
  public Envelope getExtent() {
	  
    if(getHandle() == 0 || layerIndex == -1)
		return null; 
    
	// Native code must return exactly four values, in Envelope's xmin, ymin, xmax, ymax order. Any
	// other length yields null.
	double[] order = nativeGetExtent(getHandle(), layerIndex);

    if (order == null || order.length != 4)
      return null;

    return new Envelope(order[0], order[1], order[2], order[3]);
  }

  /**
   * Gets the feature associated with the row ID (OID).
   * 
   * @param oid
   *          The row ID (OID) of the feature.
   * @return The feature associated with the row ID (OID).
   */
  @Override
  public Feature getFeature(long oid) {
    return getFeature(oid, null);
  }

  /**
   * Returns the feature with the specified row ID (OID).
   * 
   * @param oid
   *          The row ID (OID) for the returned feature.
   * @param sref
   *          The Spatial Reference of the output feature geometry. Use null to
   *          obtain the native geometry.
   * @return The requested feature or null if the feature is not present in the
   *         table.
   */
  public Feature getFeature(long oid, SpatialReference sref) {
    return loadFeature(oid, sref, null);
  }

  /**
   * Returns the feature service layer id that the feature table is associated
   * with.
   * 
   * @return The feature service layer id.
   */
  public int getFeatureServiceLayerId() {
    LayerServiceInfo lsi = layerServiceInfo;
    return lsi != null ? lsi.getId() : -1;
  }

  /**
   * Returns the feature service layer name that the feature table is associated
   * with.
   * 
   * @return The feature service layer name.
   */
  public String getFeatureServiceLayerName() {
    LayerServiceInfo lsi = layerServiceInfo;
    if (lsi == null)
      return null;

    return lsi.getName();
  }

  /**
   * Gets the list of templates.
   * 
   * @return The list of templates.
   */
  public List getFeatureTemplates() {
    LayerServiceInfo lsi = layerServiceInfo;
    return lsi != null ? lsi.getTemplates() : null;
  }

  /**
   * Returns the feature type that has the specified name.
   * 
   * @param name
   *          The name of the feature type.
   * @return The feature type that has the specified name.
   */
  public FeatureType getFeatureType(String name) {
    LayerServiceInfo lsi = layerServiceInfo;
    return lsi == null ? null : lsi.getSubType(name);
  }

  /**
   * Returns the list of feature types.
   * 
   * @return The list of feature types.
   */
  public List getFeatureTypes() {
    LayerServiceInfo lsi = layerServiceInfo;
    return lsi == null ? null : Arrays.asList(lsi.getSubTypes());
  }

  /**
   * Query the attributes of a feature table against an array of row IDs (OIDs)
   * to populate a feature collection.
   * 
   * @param oids
   *          The array of row IDs (OIDs) with which to query the table.
   * @return FeatureResult object
   */
  @Override
  public FeatureResult getFeatures(long[] oids) {
	  
    if(getHandle() == 0 || layerIndex == -1)
		return null; 
    
	// The ids are not checked here. The iterator drops ids the table does not hold, while
	// featureCount still counts every id passed.
	return new GeodatabaseFeatureResult(this, this, oids, null, getDisplayField(),
        getObjectIdField(), getFields());
  }

  /**
   * Returns the Field with the provided field name. The name is lower-cased
   * before the lookup. If the specified field name is not found, null is
   * returned.
   * 
   * @param fieldName
   *          The name of the field.
   * @return The field or null.
   */
  @Override
  public Field getField(String fieldName) {
    LayerServiceInfo lsi = layerServiceInfo;
    if (lsi == null)
      return null;

    // fieldName must not be null; the lookup uses its lower-cased form.
    return lsi.getField(fieldName.toLowerCase());
  }

  /**
   * Gets the list of fields associated with the feature collection.
   * 
   * @return The list of fields associated with the feature collection.
   */
  @Override
  public List getFields() {
    LayerServiceInfo lsi = layerServiceInfo;
    // Arrays.asList gives a fixed-size view over the field array; callers cannot add to or remove
    // from it.
    return lsi != null ? Arrays.asList(lsi.getFields()) : null;
  }

  /**
   * Returns the geodatabase associated with the feature table/layer.
   * 
   * @return The geodatabase associated with the feature table/layer.
   */
  public Geodatabase getGeodatabase() {
    return this.geodatabase;
  }

  /**
   * Returns the geometry type of the feature table.
   * 
   * @return The geometry type of the feature table.
   */
  public Geometry.Type getGeometryType() {
    LayerServiceInfo lsi = layerServiceInfo;

    return lsi == null ? Geometry.Type.UNKNOWN : lsi.getGeometryType();
  }

  /**
   * Gets the field name of the GlobalID.
   * 
   * @return The globalID field.
   */
  public String getGlobalIdField() {
	  
    if(getHandle() == 0 || layerIndex == -1)
		return null; 
    
	return nativeGetGlobalId(getGeodatabase().getHandle(), layerIndex);
  }

  /**
   * Returns the container handle for the feature table.
   * 
   * @return The container handle for the feature table.
   */
  protected long getHandle() {
    // Callers treat a handle of 0 as "not open". A null geodatabase throws here.
    return geodatabase.getHandle();
  }

  /**
   * Returns the LayerServiceInfo that the table is using.
   * 
   * @return LayerServiceInfo
   */
  public LayerServiceInfo getLayerServiceInfo() {
    return layerServiceInfo;
  }

  /**
   * Returns the number of records in a feature table.
   * 
   * @return The number of records in a feature table.
   */
  @Override
  public long getNumberOfFeatures() {
	  
    if(getHandle() == 0 || layerIndex == -1)
		return -1; 
    
	return nativeGetRowCount(getGeodatabase().getHandle(), layerIndex);
  }

  /**
   * Gets the field name of the Object ID.
   * 
   * @return The field name of the Object ID.
   */
  public String getObjectIdField() {
	  
    if(getHandle() == 0 || layerIndex == -1)
		return null; 
    
	// Asked of native code on every call; not cached.
	return nativeGetRowId(getGeodatabase().getHandle(), layerIndex);
  }

  /**
   * Returns the OwnershipBasedAccessControlForFeatures object for the feature
   * table.
   * 
   * @return The OwnershipBasedAccessControlForFeatures object for the feature
   *         table.
   */
  public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures() {
    LayerServiceInfo lsi = layerServiceInfo;
    return lsi == null ? null : lsi.getOwnershipBasedAccessControlForFeatures();
  }

  /**
   * Returns the Relationship object, which defines how two tables/layers are
   * related.
   * 
   * @param id
   *          The ID of the Relationship.
   * @return The Relationship object, or null if not found.
   */
  protected Relationship getRelationship(long id) {
    if (getRelationships() != null) {
      for (Relationship ri : (List<Relationship>) getRelationships()) {
        if (ri.getId() == id) {
          return ri;
        }
      }
    }
    return null;
  }

  /**
   * Returns list of relationships, which defines how two tables/layers are
   * related.
   * 
   * @return The list of relationships.
   */
  public List getRelationships() {
    return relationships;
  }

  /**
   * Returns the SpatialReference object that is the spatial reference for all
   * the features in the feature collection.
   * 
   * @return The SpatialReference object that is the spatial reference for all
   *         the features in the feature collection.
   */
  @Override
  public SpatialReference getSpatialReference() {
    // A wkid of zero or less is treated as unknown and yields null. layerIndex is not checked
    // here.
    if (getHandle() != 0) {
      int wkid = nativeGetSpatialReference(getHandle(), layerIndex);
      if (wkid > 0) {
        return SpatialReference.create(wkid);
      }
    }
    return null;
  }

  /**
   * Returns the name of the table.
   * 
   * @return The name of the table.
   */
  @Override
  public String getTableName() {
    LayerServiceInfo lsi = layerServiceInfo;
    return lsi != null ? lsi.getName() : null;
  }

  /**
   * Returns the type ID field name.
   * 
   * @return The type ID field name.
   */
  public String getTypeIdField() {
    LayerServiceInfo lsi = layerServiceInfo;
    return lsi == null ? null : lsi.getTypeIdField();
  }

  /**
   * Returns a list of features that have been updated.
   * 
   * @return List of updated features.
   */
  public List getUpdatedFeatures() {
	  
    if(getHandle() == 0 || layerIndex == -1)
		return null; 
    
	String json = nativeGetChangedRows(getHandle(), layerIndex, true, getUnsetTimestamp());
    return json != null ? parseFeatures(json) : null;
  }

  /**
   * Returns the number of features that have changed.
   * 
   * @return The number of features that have changed.
   */
  public long getUpdatedFeaturesCount() {
    return nativeGetUpdateCount(getHandle(), layerIndex);
  }

  /**
   * Checks if attachments are enabled for this table or layer.
   * 
   * @return true if the table has attachments; else false.
   */
  public boolean hasAttachments() {
	  
    if(getHandle() == 0 || layerIndex == -1)
		return false; 
    
	return nativeAttachmentsEnabled(getHandle(), layerIndex);
  }

  @Override
  public boolean hasGeometry() {
    return !nativeIsTable(getHandle(), layerIndex);
  }

  @Override
  public int hashCode() {
    // Uses the same two members as equals, so equal tables hash alike.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((geodatabase == null) ? 0 : geodatabase.hashCode());
    result = prime * result + layerIndex;
    return result;
  }

  /**
   * Determines if the query parameters represent an aggregate query. An
   * aggregate query is one where the OutStatistics property is set with one or
   * more values.
   * 
   * @return true if OutStatistics is set to one or more StatisticDefinition
   *         objects.
   */
  protected boolean isAggregateQuery(QueryParameters q) {
    return q != null && q.getOutStatistics() != null && q.getOutStatistics().length > 0;
  }

  /**
   * Gets whether the table allows updating the geometry of a feature.
   * 
   * @return true if the table allows updating geometry; otherwise, false.
   */
  public boolean isAllowGeometryUpdates() {
    return canUpdateGeometry();
  }

  /**
   * Checks service capabilities and assesses editability.
   * 
   * @return true if is editable, otherwise false.
   */
  @Override
  public boolean isEditable() {
    LayerServiceInfo fst = layerServiceInfo;
    if (fst == null)
      return false;

    // Editability is a case-insensitive substring test on the capabilities text. For example,
    // "Query,Editing" gives true.
    return fst.getCapabilities().toString().toLowerCase().contains("editing");
  }

  /**
   * In every native method here, gdb is the container handle obtained from the geodatabase.
   */
  native long nativeAddAttachment(long gdb, int layerID, long oid, String fileName,
      String contentTypeStr, String filenameStr);

  native long[] nativeAddFeature(long gdb, int layerID, String features);

  /**
   * Checks with container if the layer has attachments enabled.
   */
  native boolean nativeAttachmentsEnabled(long gdb, int layerID);

  /**
   * JNI call for whether a feature can be deleted.
   * 
   * @param gdb
   *          The handle to the container.
   * @param layerID
   *          The layer id to use.
   * @param oid
   *          The object id of the feature of interest.
   * 
   */
  native boolean nativeCanDelete(long gdb, int layerID, long oid);

  /**
   * JNI call to determine if a feature can be updated.
   * 
   * @param gdb
   *          The handle to the container.
   * @param layerID
   *          The layer id to use.
   * @param oid
   *          The object id of the feature of interest.
   * 
   */
  native boolean nativeCanUpdate(long gdb, int layerID, long oid);

  /**
   * JNI call that checks the given ids against the layer.
   * 
   * @param gdb
   *          The container handle.
   * @param layerID
   *          The layer id (index) in the container.
   * @param oids
   *          An array of oids (row ids) to check.
   * @return An array of the valid ids.
   * 
   */
  native long[] nativeCheckIDs(long gdb, int layerID, long[] oids);

  native void nativeDeleteAttachment(long gdb, int layerID, long oid, long attachmentID);

  native void nativeDeleteRows(long gdb, int layerID, long[] rows);

  native long nativeGetAddCount(long gdb, int layerID);

  native String nativeGetAttributes(long gdb, int layerID, long oid, String[] outFields);

  /**
   * Gets the updated rows as JSON.
   */
  native String nativeGetChangedRows(long gdb, int layerIndex, boolean wkt, long oid);

  native long nativeGetDeleteCount(long gdb, int layerIndex);

  native String nativeGetDeletedRows(long gdb, int layerIndex, boolean wkt, long oid);

  native double[] nativeGetExtent(long gdb, int layerIndex);

  native byte[] nativeGetGeometry(long gdb, int layerID, long oid);

  native String nativeGetGlobalId(long gdb, int layerIndex);

  native String nativeGetInsertedRows(long gdb, int layerIndex, boolean wkt, long date);

  native long nativeGetRowCount(long gdb, int layerIndex);

  native String nativeGetRowId(long gdb, int layerIndex);

  native String nativeGetSchema(long gdb, int layerID);

  native int nativeGetSpatialReference(long gdb, int layerID);

  native long nativeGetUpdateCount(long gdb, int layerIndex);

  native boolean nativeIsTable(long gdb, int layerID);

  /**
   * Queries the information for attachments related to a row.
   * 
   * @param gdb
   *          The container handle.
   * @param layerID
   *          The layer id in the container.
   * @param oid
   *          The row id in the layer having attachments.
   * @return A json string.
   */
  native String nativeQueryAttachmentInfos(long gdb, int layerID, long oid);

  native byte[] nativeRetrieveAttachment(long gdb, int layerID, long oid, long attachmentID);

  native void nativeRevertChanges(long gdb, int layerIndex);

  /**
   * Call sites pass the feature OID as keyRow and the attachment id as primaryRow. Null strings
   * are passed through as null.
   */
  native void nativeUpdateAttachment(long gdb, int layerID, long keyRow, long primaryRow,
      String ct_t, String fn_t, String nal_t);

  native void nativeUpdateAttributes(long gdb, int layerID, long oid, String feature);

  /**
   * feature is the OID of the row whose geometry is replaced.
   */
  native void nativeUpdateGeometry(long gdb, int layerID, long feature, byte[] wkb);

  /**
   * Queries a list of attachments for the FeatureTable.
   * 
   * @param oid
   *          The row ID (OID) of the feature for which to query attachments.
   * @return The list of AttachmentInfo objects associated with a feature.
   */
  @SuppressWarnings("rawtypes")
  @SneakyThrows
  protected List queryAttachmentInfos(long oid) throws JsonParseException {

    // There is no bound-table check here. The result is null when native code returns null or the
    // text is not an array, and an empty list for [].
    String attachmentInfosAsJSON = nativeQueryAttachmentInfos(getGeodatabase().getHandle(),
        layerIndex, oid);
    List attachments = null;

    if (attachmentInfosAsJSON != null) {
      JsonParser p = JsonUtils.createParserFromString(attachmentInfosAsJSON);

      boolean success = true;
      // A fresh parser may have no current token yet or may already be on the first one, so both
      // states are handled.
      if (p.getCurrentToken() == null)
        success = p.nextToken() == JsonToken.START_ARRAY;
      else
        success = p.getCurrentToken() == JsonToken.START_ARRAY;

      if (!success)
        return null;

      attachments = new ArrayList();
      // AttachmentInfo.fromJson leaves the parser at the end of each element, so nextToken reaches
      // the next one or END_ARRAY.
      while (p.nextToken() != JsonToken.END_ARRAY) {
        attachments.add(AttachmentInfo.fromJson(p));
      }
    }

    return attachments;
  }

  /**
   * Asynchronously queries a list of attachments for the FeatureTable.
   * 
   * @param oid
   *          The row ID (OID) of the feature for which to query attachments.
   * @param listener
   *          The listener that will be notified when the attachments are
   *          available. An List&lt;AttachmentInfo&gt; is returned to
   *          onCallback().
   * @return The Future object that can be used to track the progress of the
   *         task.
   */
  public Future queryAttachmentInfos(final long oid,
      final CallbackListener<List> listener) {
    
	  if(getHandle() == 0 || layerIndex == -1)
	  {
		return null; 
	  }
	  
	return SharedExecutors.fixedPool.submit(new Callable<List>() {

      @SuppressWarnings("rawtypes")
      @Override
      public List call() throws JsonParseException {

        // The listener always gets a list, empty when native code found nothing, while the Future
        // returns the raw result, which may be null. With a listener, an error is reported,
        // followed by an empty-list callback, and the Future completes normally. Without one, the
        // exception fails the Future.
        List attachments = new ArrayList();

        try {
          List result = queryAttachmentInfos(oid);

          if (result != null)
            attachments = result;

          if (listener != null)
            listener.onCallback(attachments);

          return result;
        } catch (Exception e) {
          if (listener != null) {
            listener.onError(e);
            listener.onCallback(attachments);
            return attachments;
          }
          throw e;
        }
      }
    });
  }

  /**
   * Queries the table.
   * 
   * @param qp
   *          The query parameters.
   * @param listener
   *          The listener that will be notified when the query has completed.
   * @return The Future object that can be used to track the progress of the
   *         task.
   */
  @Override
  public Future queryFeatures(QueryParameters qp, final CallbackListener listener) {
    // Runs on the caller's thread and mutates qp. The task keeps the same qp object, so later
    // changes made before it runs affect the query.
    checkOutFields(qp);

    final QueryParameters query = qp;

    Callable<FeatureResult> op = new Callable<FeatureResult>() {

      @Override
      public FeatureResult call() throws InterruptedException {

        FeatureResult result = null;
        try {

          // A task interrupted before it starts ends without querying.
          if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
          }

          result = queryFeaturesInner(query);

          return result;
        } catch (Exception e) {
          if (listener != null) {
            listener.onError(e);
          }
          throw e;

        } finally {
          // Runs on success and failure alike, so after onError the listener still gets
          // onCallback(null).
          if (listener != null) {
            listener.onCallback(result);
          }
        }
      }
    };

    return SharedExecutors.fixedPool.submit(op);

  }

  /**
   * Queries the feature table using given query parameters. Either
   * queryFeatureResult() or queryAggregate() is called. Returns a FeatureResult
   * object.
   */
  protected FeatureResult queryFeaturesInner(QueryParameters qp) {
    return isAggregateQuery(qp) ? queryAggregate(qp) : queryFeatureResult(qp);
  }

  /**
   * Asynchronously queries for the row IDs (OIDs) of features in a table.
   * 
   * @param qp
   *          The query parameters.
   * @param listener
   *          The callback listener that will be notified when the query has
   *          completed.
   * @return The Future object that can be used to track the progress of the
   *         task.
   */
  @Override
  public Future queryIds(final QueryParameters qp, final CallbackListener listener) {
    // Unlike queryFeatures, the out fields are not normalised and the table is not checked for
    // being bound.
    Callable<long[]> op = new Callable<long[]>() {

      @Override
      public long[] call() throws InterruptedException {

        long[] ids = null;
        try {
          if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
          }
          ids = LocalGDBUtil.nativeQueryIds(getHandle(), layerIndex, qp.toJSON());

        } catch (Exception e) {
          if (listener != null) {
            listener.onError(e);
          }
          throw e;

        } finally {
          if (listener != null) {
            listener.onCallback(ids);
          }
        }
        return ids;
      }
    };

    return SharedExecutors.fixedPool.submit(op);
  }

  /**
   * Queries multiple feature tables or layers, and returns records related by a
   * Relationship object to those specified in RelatedQueryParameters.
   * 
   * @param params
   *          RelatedQueryParameters defines the parameters of the query.
   * @param listener
   *          CallbackListener returns type Map which maps an object ID to a
   *          FeatureResult of features related to it.
   * @return The Future object that can be used to track the progress of the
   *         task.
   */
  public Future queryRelated(final RelatedQueryParameters params,
      final CallbackListener<Map> listener) {
	  
    Callable<Map> op = new Callable<Map>() {

      @SuppressWarnings("rawtypes")
      public Map queryRelatedTask() {
        Map map = null;

        try {
          map = queryRelatedLocal(params);
        } catch (Exception e) {
          // On failure the listener gets onError and then onCallback(EMPTY_MAP), and the exception
          // still fails the Future.
          map = Collections.EMPTY_MAP;
          if (listener != null) {
            listener.onError(e);
          }
          throw e;
        } finally {
          if (listener != null) {
            listener.onCallback(map);
          }
        }
        return map;
      }

      @SuppressWarnings("rawtypes")
      @Override
      public Map call() {
        return queryRelatedTask();
      }
    };
    return SharedExecutors.fixedPool.submit(op);
  }

  /**
   * Queries the local geodatabase.
   * 
   * @param params
   *          RelatedQueryParameters which will be passed to geodatabase JNI
   */
  @SuppressWarnings("rawtypes")
  protected Map queryRelatedLocal(RelatedQueryParameters params) {
    Map relatedRows = null;

    // Find related
    Relationship relatedInfo = getRelationship(params.getRelationshipId());
    // An unknown relationship id fails the query before any native call.
    if (relatedInfo == null) {
      throw new RuntimeException("Relationship ID does not exist.");
    }

    String relatedObjectIdsJson = LocalGDBUtil.nativeRelatedQueryIds(getHandle(), layerIndex,
        params.toJSON());

    relatedRows = parseRelatedRecords(relatedObjectIdsJson, relatedInfo.getRelatedTable(),
        params.getOutSpatialReference());

    // A null parse result becomes an immutable empty map.
    return relatedRows != null ? relatedRows : Collections.EMPTY_MAP;
  }

  /**
   * Retrieves the value of an attachment.
   * 
   * @param oid
   *          The row ID (OID) of the feature from which to retrieve the
   *          attachment.
   * @param ai
   *          The row ID (OID) of the attachment.
   * @return The attachment in the form of a ByteArrayInputStream.
   */
  protected ByteArrayInputStream retrieveAttachment(long oid, long ai) {
    byte[] data = nativeRetrieveAttachment(getGeodatabase().getHandle(), layerIndex, oid, ai);

    // No attachment data yields a null stream rather than an empty one.
    return data != null ? new ByteArrayInputStream(data) : null;
  }

  /**
   * Asynchronously retrieves the value of an attachment.
   * 
   * @param oid
   *          The row ID (OID) of the feature from which to retrieve the
   *          attachment.
   * @param ai
   *          The row ID (OID) of the attachment.
   * @param listener
   *          The listener that will be notified when the attachment value is
   *          available. An InputStream is returned to onCallback().
   * @return The Future object that can be used to track the progress of the
   *         task.
   */
  public Future retrieveAttachment(final long oid, final long ai,
      final CallbackListener<InputStream> listener) {
	  
    if(getHandle() == 0 || layerIndex == -1)
		return null;
    
	return SharedExecutors.fixedPool.submit(new Callable<InputStream>() {

      @Override
      public InputStream call() {
        try {

          ByteArrayInputStream result = retrieveAttachment(oid, ai);

          if (listener != null)
            listener.onCallback(result);

          return result;

        } catch (Exception e) {
          // Without a listener the exception fails the Future. With one, the error goes to onError
          // and the Future yields null.
          if (listener == null)
            throw e;

          listener.onError(e);
          return null;
        }

      }
    });
  }

  /**
   * Checks if the table allows updating the geometry of a feature. Throws
   * an Exception if no.
   * 
   * @throws TableException
   */
  protected void testAllowGeometryUpdates() throws TableException {
    if (!isAllowGeometryUpdates()) {
      throw new TableException(geometryUpdateError);
    }
  }

  @Override
  public String toString() {
    return "GeodatabaseFeatureTable [Name=" + getTableName() + ", ID=" + getFeatureServiceLayerId()
        + ", geodatabase=" + geodatabase + "]";
  }

  /**
   * Asynchronously updates an attachment in a feature.
   * @param oid The row ID (OID) of the feature whose attachment is updated. 
   * @param ai The row ID (OID) of the attachment to update. 
   * @param file The file to attach.
   * @param contentType The type of the attachment.
   * @param filename The name to give to the attachment. Optional.
   * @param listener The listener that will be notified when the operation is complete. 
   * @return The Future object that can be used to track the progress of the task.
   */
  public Future updateAttachment(final long oid, final long ai, final File file,
      final String contentType, final String filename, final CallbackListener<Void> listener)
      throws FileNotFoundException {
    
	  if(getHandle() == 0 || layerIndex == -1)
		return null;
	  
	// Null arguments are allowed and reach native code as null. Only blank strings are rejected,
	// and a file must exist when one is given.
	if (contentType != null && contentType.trim().isEmpty())
      throw new IllegalArgumentException("Content type cannot be empty.");

    if (filename != null && filename.trim().isEmpty())
      throw new IllegalArgumentException("File name cannot be empty.");

    if (file != null && !file.exists())
      throw new FileNotFoundException("File cannot be found.");

    return SharedExecutors.fixedPool.submit(new Callable<Void>() {

      @Override
      public Void call() {
        try {
          nativeUpdateAttachment(getGeodatabase().getHandle(), layerIndex, oid, ai,
              file == null ? null : file.getAbsolutePath(), contentType, filename);
        } catch (Exception e) {
          if (listener != null)
            listener.onError(e);
        }

        if (listener != null)
          listener.onCallback(null);

        return null;
      }
    });
  }

  /**
   * Updates an attachment in a feature.
   * 
   * @param oid
   *          The row ID (OID) of the feature whose attachment is updated.
   * @param ai
   *          The row ID (OID) of the attachment to update.
   * @param file
   *          The file to attach.
   * @param contentType
   *          The type of the attachment.
   * @param filename
   *          The name to give to the attachment. Optional.
   */
  public void updateAttachment(long oid, long ai, File file, String contentType, String filename)
      throws FileNotFoundException {
    
	 if(getHandle() == 0 || layerIndex == -1)
		return;
	 
	if (contentType != null && contentType.trim().isEmpty())
      throw new IllegalArgumentException("Content type cannot be empty.");

    if (filename != null && filename.trim().isEmpty())
      throw new IllegalArgumentException("File name cannot be empty.");

    if (file != null && !file.exists())
      throw new FileNotFoundException("File cannot be found.");

    nativeUpdateAttachment(getGeodatabase().getHandle(), layerIndex, oid, ai,
        file == null ? null : file.getAbsolutePath(), contentType, filename);
  }

  /**
   * Updates the geometry of a feature with the specified geometry.
   * 
   * @param oid
   *          The row ID (OID) of the feature.
   * @param g
   *          The new geometry to apply to the feature.
   * @throws TableException
   */
  public void updateFeature(long oid, Geometry g) throws TableException {
    updateFeature(oid, new GeodatabaseFeature(null, g, this));
  }

  /**
   * Updates attributes and the geometry of the given feature.
   * 
   * @param oid
   *          Row ID (OID) of the feature to update.
   * @param f
   *          The updated feature.
   * @throws TableException
   */
  @Override
  public void updateFeature(long oid, Feature f) throws TableException {
    if(getHandle() == 0 || layerIndex == -1)
		return; 
    
	// The geometry is written first, as shape bytes. When geometry updates are not allowed,
	// TableException is thrown before anything is written.
	if (f.getGeometry() != null) {
      testAllowGeometryUpdates();

      byte[] wkb = GeometryEngine.geometryToEsriShape(f.getGeometry());

      nativeUpdateGeometry(getHandle(), layerIndex, oid, wkb);
    }

    String json = null;
    try {
      // Attributes are serialized without geometry, since the geometry was already sent
      // separately.
      json = featuresToJson(new Feature[] { f }, false, true);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    nativeUpdateAttributes(getHandle(), layerIndex, oid, json);
    return;
  }

  /**
   * Updates the attributes in the Map with those specified.
   * 
   * @param oid
   *          The row ID (OID) of the feature.
   * @param attr
   *          The new set (value updates and new fields) of attributes to apply
   *          to the feature.
   * @throws TableException
   */
  public void updateFeature(long oid, Map attr) throws TableException {
    updateFeature(oid, new GeodatabaseFeature(attr, null, this));
  }

  /**
   * Updates the attributes in the Map and geometry of the feature with those
   * specified.
   * 
   * @param oid
   *          The row ID (OID) of the feature.
   * @param attr
   *          The new set (value updates and new fields) of attributes to apply
   *          to the feature.
   * @param g
   *          The new geometry to apply to the feature.
   * @throws TableException
   */
  public void updateFeature(long oid, Map attr, Geometry g) throws TableException {
    updateFeature(oid, new GeodatabaseFeature(attr, g, this));
  }

  /**
   * Updates multiple features in the table.
   * 
   * @param oids
   *          The row IDs (OIDs) of the features to update.
   * @param features
   *          A list of features to update.
   */
  @Override
  public void updateFeatures(long[] oids, List features) throws TableException {
    if(getHandle() == 0 || layerIndex == -1)
		return; 
    
	// features must have at least oids.length entries, and entry i updates oids[i]. Rows are
	// written one by one, so an exception partway leaves the earlier rows updated.
	for (int i = 0; i != oids.length; i++) {
      Feature f = (Feature) features.get(i);
      if (f.getGeometry() != null) {
        testAllowGeometryUpdates();
        byte[] wkb = GeometryEngine.geometryToEsriShape(f.getGeometry());

        nativeUpdateGeometry(getHandle(), layerIndex, oids[i], wkb);
      }

      String json = null;
      try {
        json = featuresToJson(new Feature[] { (Feature) features.get(i) }, false, true);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }

      nativeUpdateAttributes(getHandle(), layerIndex, oids[i], json);
    }
  }

  /**
   * Holds only ids. Each iterator() call builds a new iterator, which rechecks the ids and reloads
   * rows from the table.
   */
  static class GeodatabaseFeatureResult extends FeatureResult {

    final GeodatabaseFeatureTable owner;
    long[] oids = null;
    SpatialReference sref = null;
    GeodatabaseFeatureTable table = null;

    GeodatabaseFeatureResult(GeodatabaseFeatureTable owner, GeodatabaseFeatureTable table,
        long[] oids, SpatialReference sref, String displayFieldName, String objectIdFieldName,
        List fields) {
      this.owner = owner;
      // Null oids become an empty array, so featureCount is 0 and iteration is empty.
      this.oids = oids != null ? oids : new long[0];
      this.sref = sref;
      this.table = table;

      setDisplayFieldName(displayFieldName);
      setObjectIdFieldName(objectIdFieldName);

      setFields(fields);
    }

    @Override
    public Iterator iterator() {
      return new GeodatabaseFeatureIterator(owner, table, oids, sref, getFields());
    }

    @Override
    public long featureCount() {
      // Counts the ids as passed, before nativeCheckIDs drops any the table lacks.
      return oids.length;
    }
  }
}

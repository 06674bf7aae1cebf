/*
 * Exposes one shapefile, opened through Geodatabase.open, as a read-only FeatureTable backed by
 * native calls that all take the handle from getHandle. Queries run on a shared thread pool. The
 * id query returns a result whose features are loaded one at a time through getFeature, and
 * statistics queries go through an aggregate call whose JSON is parsed into a FeatureResult. Read
 * methods first check for a zero handle and then return null, an empty list, -1 or UNKNOWN. The
 * edit methods throw UnsupportedOperationException, and dispose, also run from finalize, releases
 * the geodatabase.
 */
package com.esri.core.geodatabase;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.tasks.query.FeatureResultParser;
import com.esri.core.internal.util.ClientDefaults;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.table.FeatureTable;
import com.esri.core.tasks.query.QueryParameters;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.MappingJsonFactory;

public final class ShapefileFeatureTable extends FeatureTable {
  private final Geodatabase geodatabase;

  private SpatialReference spatialReference;

  /**
   * Filled by the first getFields call that receives non-null JSON, then reused by later calls.
   */
  private List<Field> cachedFields;
  private static final String unsupportedMessage = "Shapefile editing is not supported";

  /**
   * Constructs a shapefile feature table based on the path given to the shapefile.
   *
   * @param path
   *          Path to the shapefile.
   * @throws FileNotFoundException
   *           If the shapefile was not found.
   */
  public ShapefileFeatureTable(String path) throws FileNotFoundException {
    if (path == null) {
      throw new NullPointerException("Path cannot be null.");
    }
    // The geodatabase is opened before the spatial reference is read because the native call needs
    // its handle.
    geodatabase = Geodatabase.open(path);
    // The native call returns an integer id, which SpatialReference.create turns into the table's
    // reference; that reference is later the source for projecting and serializing.
    spatialReference = SpatialReference.create(nativeGetSpatialReference(getHandle()));
  }

  @Override
  public Future queryFeatures(final QueryParameters params, final CallbackListener callback) {
    // The anonymous Callable's call() delegates to execute(), so the Future yields the same result
    // that is passed to the listener.
    return SharedExecutors.fixedPool.submit(new Callable() {
          final ShapefileFeatureTable table = ShapefileFeatureTable.this;
          final QueryParameters parameters = params;
          final CallbackListener listener = callback;

          public FeatureResult execute() {
              // Non-empty out statistics select the aggregate path; otherwise ids are queried and
              // wrapped for lazy loading.
              if (parameters.getOutStatistics() != null && parameters.getOutStatistics().length > 0) return table.queryStatistics(parameters, listener);
              return table.queryIdsResult(parameters, listener);
          }

          public Object call() {
              return execute();
          }
    });
  }

  @Override
  public Future queryIds(final QueryParameters params, final CallbackListener callback) {
    return SharedExecutors.fixedPool.submit(new Callable() {
          final ShapefileFeatureTable table = ShapefileFeatureTable.this;
          final QueryParameters parameters = params;
          final CallbackListener listener = callback;

          // Same error handling as queryIdsResult: without a listener, failures are rethrown
          // wrapped; with a listener, onError runs and onCallback then receives null ids.
          public long[] execute() {
              long[] ids = null;
              try {
                  ids = LocalGDBUtil.nativeQueryIdsTableIdx(table.getHandle(), 0, parameters.toJSON());
              } catch (Exception e) {
                  if (listener == null) {
                      throw new RuntimeException(e);
                  }
                  listener.onError(e);
              } finally {
                  if (listener != null) listener.onCallback(ids);
              }
              return ids;
          }

          public Object call() {
              return execute();
          }
    });
  }

  /**
   * On success the callback receives the result. On failure with a callback, onError runs, then
   * onCallback(null), and the method returns null. The result uses the query's out spatial
   * reference for projection and an empty display field name.
   */
  FeatureResult queryIdsResult(QueryParameters params, CallbackListener callback) {

    ShapefileFeatureResult result = null;
    try {
      long[] oids = LocalGDBUtil.nativeQueryIdsTableIdx(getHandle(), 0, params.toJSON());
      result = new ShapefileFeatureResult(this, this, oids, params.getOutSpatialReference(), "",
          getObjectIdField(), null);
    } catch (Exception e) {
      if (callback == null) {
        throw new RuntimeException(e);
      }
      callback.onError(e);
    } finally {
      if (callback != null) {
        callback.onCallback(result);
      }
    }
    return result;
  }

  FeatureResult queryStatistics(QueryParameters params, CallbackListener callback) {

    FeatureResult result = null;
    try {
      result = FeatureResultParser
          .fromJson(LocalGDBUtil.nativeQueryAggregateTableIdx(getHandle(), 0, params.toJSON()));
    } catch (Exception e) {
      if (callback == null) {
        throw new RuntimeException(e);
      }
      callback.onError(e);
    } finally {
      if (callback != null) {
        callback.onCallback(result);
      }
    }

    return result;
  }

  private String getDisplayFieldName() {
    return null;
  }

  public String getObjectIdField() {
    if (getHandle() == 0) {
      return null;
    }
    return nativeGetRowIdFieldName(getHandle());
  }

  /**
   * Writes {"attributes": ..., "geometry": ...}, leaving out attributes when the map is empty and
   * geometry when it is absent or not requested; any Jackson failure returns null so the caller
   * can skip the feature.
   */
  private static String featureToJson(Feature feature, SpatialReference reference, boolean isOutputGeometryRequested) {

    StringWriter sw = new StringWriter();
    final MappingJsonFactory jsonF = new MappingJsonFactory();
    JsonGenerator gen = null;
    try {
      gen = jsonF.createJsonGenerator(sw);

      gen.writeStartObject();

      Map attr = feature.getAttributes();
      if (!attr.isEmpty()) {
        Map<String, Object> cloned = feature.getAttributes();
        gen.writeFieldName("attributes");
        gen.writeRawValue(JsonUtils.mapToTypedJsonArray(cloned));
      }

      if (feature.getGeometry() != null && isOutputGeometryRequested) {
        gen.writeFieldName("geometry");
        gen.writeRawValue(GeometryEngine.geometryToJson(reference, feature.getGeometry()));
      }

      gen.writeEndObject();

      gen.close();

      return sw.getBuffer().toString();
    } catch (JsonGenerationException e) {
      return null;
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * The first flag places commas only between features that serialized, so null entries and
   * failures leave no stray commas: features [a, null, b] give [{a},{b}], or { "features":
   * [{a},{b}]} when the wrapper is requested.
   */
  private String featuresToJson(Feature[] features, boolean isOutputGeometryRequested, boolean isOuputRequested) {
    StringBuilder sb = new StringBuilder();
    if (isOuputRequested) {
      sb.append("{ \"features\": ");
    }
    sb.append('[');
    boolean first = true;
    for (Feature feature : features) {
      if (feature == null) {
        continue;
      }
      if (first) {
        String af = featureToJson(feature, getSpatialReference(), isOutputGeometryRequested);
        if (af != null) {
          sb.append(af);
          first = false;
        }
      } else {
        String af = featureToJson(feature, getSpatialReference(), isOutputGeometryRequested);
        if (af != null) {
          sb.append(',');
          sb.append(af);
        }
      }
    }
    sb.append(']');

    if (isOuputRequested) {
      sb.append("}");
    }

    return sb.toString();
  }

  @Override
  public long addFeature(Feature newFeature) {
    throw new UnsupportedOperationException(unsupportedMessage);
  }

  @Override
  public long[] addFeatures(List aFeatures) {
    throw new UnsupportedOperationException(unsupportedMessage);
  }

  @Override
  public void deleteFeature(long oid) {
    throw new UnsupportedOperationException(unsupportedMessage);
  }

  @Override
  public void deleteFeatures(long[] oids) {
    throw new UnsupportedOperationException(unsupportedMessage);
  }

  public void dispose() {
    if (geodatabase != null) {
      geodatabase.dispose();
    }
  }

  @Override
  protected void finalize() {
    // Releases the geodatabase when the table is collected, covering tables whose dispose was
    // never called.
    dispose();
  }

  @Override
  public String getCopyright() {
    return null;
  }

  @Override
  public Envelope getExtent() {

    if (getHandle() == 0) {
      return null;
    }

    double[] aExtent = nativeGetExtent(getHandle());
    // Anything other than exactly four values counts as no extent; the four values are passed in
    // order to the Envelope constructor.
    if (aExtent == null || aExtent.length != 4) {

      return null;
    }
    return new Envelope(aExtent[0], aExtent[1], aExtent[2], aExtent[3]);
  }

  @Override
  public Feature getFeature(long id) {
    return getFeature(id, null);
  }

  public Feature getFeature(long id, SpatialReference outSR) {
    if (getHandle() == 0) {
      return null;
    }
    Geometry geometry = null;
    // The bytes are parsed as an Esri shape buffer with the type left UNKNOWN; when outSR is
    // given, the geometry is projected from the table's spatial reference.
    byte[] wkb = nativeGetGeometry(getHandle(), id);
    if (wkb != null) {
      geometry = GeometryEngine.geometryFromEsriShape(wkb, Geometry.Type.UNKNOWN);
      if (outSR != null) {
        geometry = GeometryEngine.project(geometry, getSpatialReference(), outSR);
      }
    }

    Map<String, Object> attr = JsonUtils.parseTypedJsonMap(nativeGetAttributes(getHandle(), id));
    // An id with neither attributes nor geometry is treated as missing and yields null.
    if (attr.isEmpty() && geometry == null) {
      return null;
    }

    return new ShapefileFeature(id, attr, geometry, this);
  }

  @Override
  public FeatureResult getFeatures(long[] ids) {
    if (getHandle() == 0) {
      return null;
    }
    // Ids are not checked here; the check runs when an iterator is created from the result.
    return new ShapefileFeatureResult(this, this, ids, null, getDisplayFieldName(), getObjectIdField(), getFields());
  }

  @Override
  public Field getField(String fieldName) {
    if (getHandle() == 0) {
      return null;
    }
    for (Field aField : getFields()) {
      // Case-insensitive match, so "NAME" finds a field named "name"; ShapefileFeature.validate
      // depends on this lookup.
      if (aField.getName().equalsIgnoreCase(fieldName)) {
        return aField;
      }
    }
    return null;
  }

  @Override
  public List<Field> getFields() {

    if (getHandle() == 0) {
      return Collections.emptyList();
    }

    if (cachedFields != null) {
      return cachedFields;
    }

    try {
      String fieldsJson = nativeGetFields(getHandle());
      if (fieldsJson != null) {
        cachedFields = Field.fromJson(fieldsJson);
      }

    } catch (Exception e) {
      // Only the message is kept; the original exception's type and cause are dropped.
      throw new RuntimeException(e.getMessage());
    }

    // Null when the native call returned no JSON, in which case the next call asks again.
    return cachedFields;
  }

  public Geometry.Type getGeometryType() {
    if (getHandle() == 0) {
      return Geometry.Type.UNKNOWN;
    }
    String geometry = nativeGetGeometryType(getHandle());
    return JsonUtils.parseGeometryType(geometry);
  }

  /**
   * Zero stands for no geodatabase and is the value each read method checks before calling native
   * code.
   */
  public long getHandle() {
    if (geodatabase != null) {
      return geodatabase.getHandle();
    }
    return 0;
  }

  @Override
  public long getNumberOfFeatures() {
    if (getHandle() == 0) {
      // -1 signals that no count is available, as opposed to any count the native call reports.
      return -1;
    }
    return nativeGetRowCount(getHandle());
  }

  @Override
  public com.esri.core.geometry.SpatialReference getSpatialReference() {
    return spatialReference;
  }

  @Override
  public String getTableName() {
    // The first name reported by the geodatabase is used; an empty list makes get(0) throw
    // IndexOutOfBoundsException.
    List<String> names = geodatabase.getTableNames();
    return names.get(0);
  }

  @Override
  public boolean hasGeometry() {
    return true;
  }

  @Override
  public boolean isEditable() {
    return false;
  }

  @Override
  public void updateFeature(long oid, Feature updatedFeature) {
    throw new UnsupportedOperationException(unsupportedMessage);
  }

  @Override
  public void updateFeatures(long[] oids, List features) {
    throw new UnsupportedOperationException(unsupportedMessage);
  }

  /**
   * Native entry points; each takes the handle from getHandle as its first argument.
   */
  final native long[] nativeAddFeature(long handle, String jsonArray);

  final native long[] nativeCheckIDs(long handle, long[] ids);

  final native void nativeDeleteRows(long handle, long[] rowIDs);

  final native String nativeGetAttributes(long handle, long id);

  final native double[] nativeGetExtent(long handle);

  final native String nativeGetFields(long handle);

  final native byte[] nativeGetGeometry(long handle, long id);

  final native String nativeGetGeometryType(long handle);

  final native long nativeGetRowCount(long handle);

  final native String nativeGetRowIdFieldName(long handle);

  final native int nativeGetSpatialReference(long handle);

  final native void nativeUpdateAttributes(long handle, long id, String newAttributes);

  final native void nativeUpdateGeometry(long handle, long id, byte[] newGeometry);

  static {
    // Runs once when the class loads, before any constructor or native method of this class is
    // used.
    ClientDefaults.getInstance().initialize();
  }
}

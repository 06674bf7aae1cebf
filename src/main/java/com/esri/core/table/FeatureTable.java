package com.esri.core.table;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.tasks.query.QueryParameters;

import java.util.List;
import java.util.concurrent.Future;

/**
 * A table of features (a geodatabase layer, a shapefile, a GeoPackage table): its schema, its
 * features by id, queries, and edits where the table allows them.
 */
public abstract class FeatureTable {

  /**
   * Adds the feature; returns its new id.
   */
  public abstract long addFeature(Feature feature) throws TableException;

  /**
   * Adds the features; returns their new ids, in the same order.
   */
  public abstract long[] addFeatures(List features) throws TableException;

  public abstract void deleteFeature(long id) throws TableException;

  public abstract void deleteFeatures(long[] ids) throws TableException;

  public abstract void updateFeature(long id, Feature feature) throws TableException;

  public abstract void updateFeatures(long[] ids, List features) throws TableException;

  /**
   * The feature with the given id, or null when the table has none.
   */
  public abstract Feature getFeature(long id);

  public abstract FeatureResult getFeatures(long[] ids);

  /**
   * The named field, or null when the table has none.
   */
  public abstract Field getField(String name);

  public abstract List<Field> getFields();

  public abstract String getCopyright();

  public abstract Envelope getExtent();

  public abstract long getNumberOfFeatures();

  public abstract SpatialReference getSpatialReference();

  public abstract String getTableName();

  public abstract boolean hasGeometry();

  public abstract boolean isEditable();

  /**
   * Runs the query on a worker thread; the listener gets the FeatureResult or the error.
   */
  public abstract Future queryFeatures(QueryParameters query, CallbackListener listener);

  /**
   * Runs the query on a worker thread; the listener gets the ids of the matching features.
   */
  public abstract Future queryIds(QueryParameters query, CallbackListener listener);

}

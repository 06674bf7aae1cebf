/*
 * Sets up queries the way two callers do and checks the request parameters they produce. Each test
 * first checks the exact key set, which proves that unset options add no key, and then checks each
 * value. Geometries and references are parsed back from their JSON strings, so the checks do not
 * depend on how the JSON is formatted.
 */
package com.esri.core.internal.tasks.ags.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.ags.query.Query;
import com.esri.core.tasks.query.QueryParameters;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import org.junit.Test;

/** The request parameters of a layer's query operation, as its callers set a query up. */
public class FeatureQueryParametersTest {

  /**
   * One grid reference by WKID serves as both the input and the output reference.
   */
  private static final SpatialReference BNG = SpatialReference.create(27700);

  /**
   * Parses a parameter's geometry JSON back into a geometry together with whatever reference it
   * carries.
   */
  private static MapGeometry geometryOf(String json) {
    return GeometryEngine.jsonToGeometry(JsonUtils.createParserFromString(json));
  }

  private static SpatialReference referenceOf(String json) {
    return SpatialReference.fromJson(JsonUtils.createParserFromString(json));
  }

  // GeodatabaseFeatureServiceTable fills its cache with QueryInput.create(QueryParameters).
  @Test
  public void serviceTableCacheQuery() {
    QueryParameters query = new QueryParameters();
    query.setGeometry(new Envelope(529000, 180000, 531000.5, 181000));
    query.setInSpatialReference(BNG);
    query.setWhere("OBJECTID NOT IN (4,7)");
    query.setOutSpatialReference(BNG);
    query.setOutFields(new String[] { "*" });

    // QueryInput.create turns the QueryParameters into the request form.
    Map<String, String> params = QueryInput.create(query).generateRequestParams();

    // Exactly these keys are sent: text, objectIds and maxAllowableOffset are absent because they
    // were never set.
    assertEquals(new HashSet<String>(Arrays.asList("f", "where", "geometry", "geometryType", "spatialRel",
        "inSR", "outSR", "outFields", "returnGeometry")), params.keySet());
    assertEquals("json", params.get("f"));
    assertEquals("OBJECTID NOT IN (4,7)", params.get("where"));
    MapGeometry geometry = geometryOf(params.get("geometry"));
    // The fractional xmax must survive the trip to text and back exactly.
    assertEquals(new Envelope(529000, 180000, 531000.5, 181000), geometry.getGeometry());
    assertNull(geometry.getSpatialReference()); // the reference goes in inSR
    assertEquals("esriGeometryEnvelope", params.get("geometryType"));
    // No relationship was set, yet intersects is sent, so it is the default.
    assertEquals("esriSpatialRelIntersects", params.get("spatialRel"));
    assertEquals(BNG, referenceOf(params.get("inSR")));
    assertEquals(BNG, referenceOf(params.get("outSR")));
    assertEquals("*", params.get("outFields"));
    // returnGeometry was not set either, and it defaults to true.
    assertEquals("true", params.get("returnGeometry"));
  }

  // ArcGISFeatureLayer turns a Query into FeatureQueryParameters (buildFeatureQuery, copied here).
  @Test
  public void featureLayerQuery() {
    Polygon area = new Polygon();
    area.startPath(0, 0);
    area.lineTo(10, 0);
    area.lineTo(10, 10);
    Query query = new Query();
    query.setText("Leeds");
    query.setGeometry(area);
    query.setSpatialRelationship(SpatialRelationship.ENVELOPE_INTERSECTS);
    query.setObjectIds(new int[] { 3, 5 });
    query.setOutFields(new String[] { "NAME", "POP" });
    query.setReturnGeometry(false);
    query.setMaxAllowableOffset(2.5);

    FeatureQueryParameters inquery = new FeatureQueryParameters();
    inquery.setWhere(query.getWhere());
    inquery.setText(query.getText());
    inquery.setGeometry(query.getGeometry());
    inquery.setSpatialRelationship(query.getSpatialRelationship());
    inquery.setInSpatialReference(query.getInSpatialReference());
    inquery.setOutSpatialReference(query.getOutSpatialReference());
    inquery.setReturnGeometry(query.isReturnGeometry());
    inquery.setOutFields(query.getOutFields());
    // The int ids are widened to longs here for FeatureQueryParameters.
    inquery.setObjectIds(query.getObjectIdsInLong());
    inquery.setReturnIdsOnly(query.isReturnIdsOnly());
    inquery.setMaxAllowableOffset(query.getMaxAllowableOffset());
    Map<String, String> params = inquery.generateRequestParams();

    // where, inSR, outSR and returnIdsOnly get no key: the Query set no where clause or
    // references, and returnIdsOnly stayed false.
    assertEquals(new HashSet<String>(Arrays.asList("f", "text", "geometry", "geometryType", "spatialRel",
        "objectIds", "outFields", "returnGeometry", "maxAllowableOffset")), params.keySet());
    assertEquals("Leeds", params.get("text"));
    // The three-vertex polygon, left open, comes back equal to the original.
    assertEquals(area, geometryOf(params.get("geometry")).getGeometry());
    assertEquals("esriGeometryPolygon", params.get("geometryType"));
    assertEquals("esriSpatialRelEnvelopeIntersects", params.get("spatialRel"));
    // Ids and fields are joined by commas without spaces, in the order they were set.
    assertEquals("3,5", params.get("objectIds"));
    assertEquals("NAME,POP", params.get("outFields"));
    assertEquals("false", params.get("returnGeometry"));
    // The value is parsed as a double, so the test does not depend on how 2.5 is written out.
    assertEquals(2.5, Double.parseDouble(params.get("maxAllowableOffset")), 0);
  }
}

/*
 * Serialises a QueryParameters with toJSON, parses the text into a tree with Jackson's
 * ObjectMapper and checks each member, including members the query fills in by itself and members
 * it must leave out.
 */
package com.esri.core.tasks.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class QueryParametersTest {

  // The JSON a local table's query hands its engine (GeodatabaseFeatureTable, ShapefileFeatureTable).
  @Test
  public void localTableQueryJson() throws Exception {
    QueryParameters query = new QueryParameters();
    query.setWhere("NAME LIKE 'A%'");
    query.setGeometry(new Point(400000.5, 300000));
    query.setInSpatialReference(SpatialReference.create(27700));
    // 5000000000 does not fit in an int, so the object ids must be written as longs without
    // overflow.
    query.setObjectIds(new long[] { 1, 5000000000L });
    query.setOutFields(new String[] { "NAME", "POP" });
    query.setReturnGeometry(false);

    JsonNode json = new ObjectMapper().readTree(query.toJSON());

    assertEquals("NAME LIKE 'A%'", json.get("where").getTextValue());
    assertEquals(400000.5, json.get("geometry").get("x").getDoubleValue(), 0);
    assertEquals(27700, json.get("geometry").get("spatialReference").get("wkid").getIntValue());
    // Neither geometryType nor spatialRel is set above: the first comes from the point's type and
    // the second is a default.
    assertEquals("esriGeometryPoint", json.get("geometryType").getTextValue());
    assertEquals("esriSpatialRelIntersects", json.get("spatialRel").getTextValue());
    assertEquals(27700, json.get("inSR").get("wkid").getIntValue());
    assertEquals("[1,5000000000]", json.get("objectIds").toString());
    assertEquals("[\"NAME\",\"POP\"]", json.get("outFields").toString());
    assertFalse(json.get("returnGeometry").getBooleanValue());
    // Members that were not set must be absent from the JSON, not written as null.
    assertFalse(json.has("outSR") || json.has("maxAllowableOffset"));
  }
}

/*
 * Round-trips a FeatureSet and a single Graphic through their own JSON writers and readers, and
 * reads a hand-written query response, comparing spatial references, geometry types, attributes
 * and symbols with what went in. Each test builds its input or JSON text, parses it with
 * JsonUtils.createParserFromString and the matching fromJson, then checks the result field by
 * field. Nothing is shared between tests except the constant spatial reference.
 */
package com.esri.core.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.symbol.SimpleLineSymbol;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

public class FeatureSetTest {

  /**
   * The one spatial reference that both round-trip tests write and expect back, created once from
   * wkid 27700.
   */
  private static final SpatialReference BNG = SpatialReference.create(27700);

  @Test
  public void featureSetSurvivesItsOwnJson() {
    // Coordinates such as 531000.5 and 181250.25 have fractional parts, so doubles must not be
    // truncated on the way through.
    Polygon ring = new Polygon();
    ring.startPath(529000, 180000);
    ring.lineTo(531000.5, 180000);
    ring.lineTo(531000.5, 181250.25);
    // Two separate paths in one polyline, so the writer must keep the path boundaries; merged
    // paths would compare unequal.
    Polyline twoPaths = new Polyline();
    twoPaths.startPath(1, 2);
    twoPaths.lineTo(3, 4);
    twoPaths.startPath(5, 6);
    twoPaths.lineTo(7, 8.5);
    // The map holds string, int, double, boolean, null and long values, and map equality compares
    // value types too, so 474632 must come back as an Integer and not as a Long.
    Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    attributes.put("NAME", "Leeds");
    attributes.put("POP", 474632);
    attributes.put("AREA", 551.7);
    attributes.put("CITY", true);
    // The null value must survive as a key mapped to null and not be dropped, or the map
    // comparison fails.
    attributes.put("NOTE", null);
    attributes.put("BIG", 5000000000L); // beyond an int: read back as a long
    FeatureSet set = new FeatureSet();
    set.setSpatialReference(BNG);
    set.setGeometryType(Geometry.Type.POLYGON);
    set.setObjectIdFieldName("OBJECTID");
    // The second graphic carries only geometry: no attributes and no symbol.
    set.setGraphics(new Graphic[] { new Graphic(ring, null, attributes), new Graphic(twoPaths, null) });

    FeatureSet back = FeatureSet.fromJson(JsonUtils.createParserFromString(set.toJson()));

    assertEquals(BNG, back.getSpatialReference());
    assertEquals(Geometry.Type.POLYGON, back.getGeometryType());
    assertEquals("OBJECTID", back.getObjectIdFieldName());
    assertEquals(2, back.getGraphics().length);
    // the ring is written closed and read back open
    assertEquals(ring, back.getGraphics()[0].getGeometry());
    assertEquals(attributes, back.getGraphics()[0].getAttributes());
    assertEquals(twoPaths, back.getGraphics()[1].getGeometry());
    // The second graphic has no spatial reference of its own, yet it reads back with the set's.
    assertEquals(BNG, back.getGraphics()[1].getSpatialReference());
  }

  // A query response as FeatureQueryTask reads it: geometries name no spatial reference unless
  // they differ from the set's; unknown members and null geometries are passed over.
  @Test
  public void queryResponseGraphicsTakeTheSetsSpatialReferenceUnlessTheirOwnIsGiven() {
    // Member order is mixed here: the second feature lists geometry before attributes, and the
    // unknown member nests objects inside arrays, so the reader must skip it whole rather than
    // stop at the first closing bracket.
    String response = "{\"objectIdFieldName\":\"OBJECTID\",\"geometryType\":\"esriGeometryPoint\","
        + "\"spatialReference\":{\"wkid\":102100,\"latestWkid\":3857},"
        + "\"unknown\":{\"a\":[1,{\"b\":2}]},"
        + "\"fields\":[{\"name\":\"OBJECTID\",\"type\":\"esriFieldTypeOID\",\"alias\":\"OBJECTID\"}],"
        + "\"features\":["
        + "{\"attributes\":{\"OBJECTID\":1},\"geometry\":{\"x\":-13000.5,\"y\":7000000}},"
        + "{\"geometry\":{\"x\":-1.5,\"y\":53.8,\"spatialReference\":{\"wkid\":4326}},\"attributes\":{\"OBJECTID\":2}},"
        + "{\"attributes\":{\"OBJECTID\":3},\"geometry\":null}],"
        + "\"exceededTransferLimit\":true}";

    FeatureSet set = FeatureSet.fromJson(JsonUtils.createParserFromString(response));

    Graphic[] graphics = set.getGraphics();
    assertEquals(3, graphics.length);
    assertEquals(new Point(-13000.5, 7000000), graphics[0].getGeometry());
    // The first point names no spatial reference, so it takes the set's, compared here with one
    // built from wkid 102100 alone.
    assertEquals(SpatialReference.create(102100), graphics[0].getSpatialReference());
    assertEquals(new Point(-1.5, 53.8), graphics[1].getGeometry());
    // The second point's own wkid 4326 wins over the set's.
    assertEquals(SpatialReference.create(4326), graphics[1].getSpatialReference());
    assertEquals(2, graphics[1].getAttributeValue("OBJECTID"));
    // A feature whose geometry is null still yields a graphic, which is why three graphics are
    // counted.
    assertNull(graphics[2].getGeometry());
    assertEquals("OBJECTID", set.getFields().get(0).getName());
    assertTrue(set.isExceededTransferLimit());
  }

  @Test
  public void graphicSurvivesItsOwnJsonWithSymbolAndSpatialReference() {
    Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    attributes.put("label", "A1");
    // Colour, width and dash style must all be written and read back for the symbol to compare
    // equal.
    SimpleLineSymbol symbol = new SimpleLineSymbol(0x80FF0000, 3, SimpleLineSymbol.STYLE.DASH);
    Polyline line = new Polyline();
    line.startPath(400000, 300000);
    line.lineTo(400100, 300200);
    Graphic graphic = new Graphic(line, symbol, attributes);

    // toJson is handed the spatial reference to write with the graphic, and fromJson must restore
    // it on the graphic it returns.
    Graphic back = Graphic.fromJson(JsonUtils.createParserFromString(graphic.toJson(BNG)));

    assertEquals(line, back.getGeometry());
    assertEquals(BNG, back.getSpatialReference());
    assertEquals(attributes, back.getAttributes());
    assertEquals(symbol, back.getSymbol());
  }
}

/*
 * Checks the geometry engine in three ways. Every geometry kind survives a trip to JSON and back
 * with the grid reference 27700. Known points project between WGS 84, Web Mercator and the grid
 * and back again. Envelopes grow by merging and can be queried from a polyline.
 */
package com.esri.core.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.junit.Test;

public class GeometryTest {
	private static final SpatialReference WGS84 = SpatialReference.create(SpatialReference.WKID_WGS84);
	private static final SpatialReference MERCATOR = SpatialReference
			.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE);
	private static final SpatialReference GRID = SpatialReference.create(27700);

	/**
	 * The geometry is written with GRID attached. The parser must be advanced onto the opening
	 * token before jsonToGeometry can read the object.
	 */
	private static MapGeometry roundTrip(Geometry geometry) throws Exception {
		String json = GeometryEngine.geometryToJson(GRID, geometry);
		JsonParser parser = new JsonFactory().createJsonParser(json);
		parser.nextToken();
		return GeometryEngine.jsonToGeometry(parser);
	}

	@Test
	public void jsonRoundTripKeepsEachKindAndItsReference() throws Exception {
		Polyline line = new Polyline();
		line.startPath(1, 2);
		line.lineTo(3, 4);
		line.lineTo(5, 0);
		Polygon polygon = new Polygon();
		polygon.startPath(0, 0);
		polygon.lineTo(0, 10);
		polygon.lineTo(10, 10);
		polygon.lineTo(10, 0);
		MultiPoint points = new MultiPoint();
		points.add(new Point(7, 8));
		points.add(new Point(9, 1));
		Geometry[] all = { new Point(530000.5, 180000.25), new Envelope(1, 2, 30, 40), line, polygon, points };
		for (Geometry geometry : all) {
			MapGeometry back = roundTrip(geometry);
			assertEquals(27700, back.getSpatialReference().getID());
			assertEquals(geometry.getType(), back.getGeometry().getType());
			// GeometryEngine.equals compares the shapes spatially in the GRID reference rather
			// than by object identity.
			assertTrue(geometry + " came back as " + back.getGeometry(),
					GeometryEngine.equals(geometry, back.getGeometry(), GRID));
		}
	}

	@Test
	public void projectsKnownPointsAndBack() {
		// London, Trafalgar Square area
		Point wgs = new Point(-0.1276, 51.5072);
		Point mercator = (Point) GeometryEngine.project(wgs, WGS84, MERCATOR);
		// Both Mercator coordinates must match within 5 cm.
		assertEquals(-14204.37, mercator.getX(), 0.05);
		assertEquals(6711506.71, mercator.getY(), 0.05);

		// Ordnance Survey's worked example: 52°39'27.2531"N 1°43'4.5177"E on OSGB36 is 651409.903, 313177.270;
		// its ETRS89 (WGS 84) position 52°39'28.8282"N 1°42'57.8663"E comes through the Helmert shift, good to a few metres.
		Point caister = (Point) GeometryEngine.project(new Point(1 + 42 / 60.0 + 57.8663 / 3600, 52 + 39 / 60.0 + 28.8282 / 3600), WGS84, GRID);
		// The degrees are built as d + m/60 + s/3600, and x is the longitude. The grid result may
		// be off by up to 5 m.
		assertEquals(651409.903, caister.getX(), 5);
		assertEquals(313177.270, caister.getY(), 5);

		Point grid = (Point) GeometryEngine.project(wgs, WGS84, GRID);
		// Grid and back to WGS 84 must return within 1e-6 degrees, so the forward and inverse
		// projections have to agree.
		Point back = (Point) GeometryEngine.project(grid, GRID, WGS84);
		assertEquals(wgs.getX(), back.getX(), 1e-6);
		assertEquals(wgs.getY(), back.getY(), 1e-6);
	}

	@Test
	public void envelopeMergeAndQuery() {
		Envelope extent = new Envelope(0, 0, 10, 10);
		extent.merge(new Envelope(5, -5, 20, 8));
		extent.merge(new Point(-3, 12));
		// Working it through: minx is min(0, 5, -3) = -3, miny is min(0, -5, 12) = -5, maxx is 20
		// and maxy is max(10, 8, 12) = 12. That gives width 23, height 17 and centre (8.5, 3.5).
		assertEquals(new Envelope(-3, -5, 20, 12), extent);
		assertEquals(23, extent.getWidth(), 0);
		assertEquals(17, extent.getHeight(), 0);
		assertEquals(new Point(8.5, 3.5), extent.getCenter());

		Polyline line = new Polyline();
		line.startPath(4, 9);
		line.lineTo(-2, 3);
		line.lineTo(6, -1);
		Envelope queried = new Envelope();
		line.queryEnvelope(queried);
		// The vertices span x from -2 to 6 and y from -1 to 9.
		assertEquals(new Envelope(-2, -1, 6, 9), queried);
	}
}

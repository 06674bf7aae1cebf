/*
 * Checks DatumTransform against a single point known on both WGS84 and OSGB36 (Airy 1830),
 * converting in both directions and comparing degrees within a fixed tolerance. It also checks
 * that LengthUnit.fromCode maps a known code and returns null for an unknown one.
 */
package com.pellelio.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pellelio.geo.coords.Coordinate3D;
import com.pellelio.geo.datums.DatumTransform;
import com.pellelio.geo.datums.EllipsoidRegistry;
import com.pellelio.geo.model.LengthUnit;
import com.pellelio.geo.presets.GridPresets;
import org.junit.Test;

public class DatumShiftTest {
	// Ordnance Survey's worked example (Caister water tower): the same point on both datums.
	private static final double WGS_LAT = 52 + 39 / 60.0 + 28.8282 / 3600, WGS_LON = 1 + 42 / 60.0 + 57.8663 / 3600;
	private static final double OSGB_LAT = 52 + 39 / 60.0 + 27.2531 / 3600, OSGB_LON = 1 + 43 / 60.0 + 4.5177 / 3600;
	// about 5 m: the transform iterates to a tolerance of 4 m on the ground
	private static final double TOLERANCE = 0.00005;

	@Test
	public void shiftsAKnownPointBothWays() {
		Coordinate3D osgb = DatumTransform.transform(new Coordinate3D(WGS_LAT, WGS_LON),
				EllipsoidRegistry.wgs84Ellipsoid, GridPresets.fromWgs84, EllipsoidRegistry.airy1830);
		// Latitude and longitude are compared separately, both in decimal degrees.
		assertEquals(OSGB_LAT, osgb.latitude, TOLERANCE);
		assertEquals(OSGB_LON, osgb.longitude, TOLERANCE);

		Coordinate3D wgs = DatumTransform.transform(new Coordinate3D(OSGB_LAT, OSGB_LON),
				EllipsoidRegistry.airy1830, GridPresets.toWgs84, EllipsoidRegistry.wgs84Ellipsoid);
		assertEquals(WGS_LAT, wgs.latitude, TOLERANCE);
		assertEquals(WGS_LON, wgs.longitude, TOLERANCE);
	}

	@Test
	public void unknownUnitCodeGivesNull() {
		assertEquals(LengthUnit.MILE, LengthUnit.fromCode(3));
		// An unknown code gives null instead of an exception.
		assertNull(LengthUnit.fromCode(42));
	}
}

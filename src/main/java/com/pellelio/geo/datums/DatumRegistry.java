/*
 * Builds a fixed set of geodetic datums once, in a static initializer. Each datum pairs a name, a
 * numeric code string, an ellipsoid from EllipsoidRegistry, a usage description and a year. The
 * fields are public and not final, so any code can replace them. GridPresets reads osgb1936 when
 * its own class is initialized and keeps whatever instance exists at that moment.
 */
package com.pellelio.geo.datums;

import com.pellelio.geo.model.ReferenceSystem;

public final class DatumRegistry {

	public static ReferenceSystem pulkovo1942, wgs84, southAmerican1969,
			osgb1936, northAmerican1983, amersfoort, etrs1989;

	static {
		pulkovo1942 = new ReferenceSystem("Pulkovo 1942(58)", "6179",
				EllipsoidRegistry.krassowsky1940, "Geodetic survey, cadastre, topographic mapping, engineering survey.", "1956");
		wgs84 = new ReferenceSystem("World Geodetic System 1984", "6326",
				EllipsoidRegistry.wgs84Ellipsoid, "Satellite navigation.", "1984");
		southAmerican1969 = new ReferenceSystem("South American Datum 1969",
				"6618", EllipsoidRegistry.grs1967Modified, "Topographic mapping.", "1969");
		osgb1936 = new ReferenceSystem("OSGB 1936", "6277", EllipsoidRegistry.airy1830,
				"Topographic mapping.", "1969");
		northAmerican1983 = new ReferenceSystem(
				"North American Datum 1983", "6269", EllipsoidRegistry.grs1980,
				"Topographic mapping.", "1986");
		amersfoort = new ReferenceSystem("Amersfoort", "6289", EllipsoidRegistry.bessel1841,
				"Geodetic survey, cadastre, topographic mapping, engineering survey.", "1841");
		// northAmerican1983 and etrs1989 share the same grs1980 object, so any change to its
		// fields affects both.
		etrs1989 = new ReferenceSystem(
				"European Terrestrial Reference System 1989", "6258", EllipsoidRegistry.grs1980,
				"Geodetic survey", "1989");

	}

}

/*
 * Gathers the fixed settings for British National Grid work: the OSGB 1936 datum, one Helmert
 * parameter set toward WGS 84 and one back, and the grid projection. fromWgs84 negates every value
 * of toWgs84, which DatumTransform's small-angle form treats as an approximate inverse.
 */
package com.pellelio.geo.presets;

import com.pellelio.geo.datums.DatumRegistry;
import com.pellelio.geo.model.GridProjection;
import com.pellelio.geo.model.HelmertParameters;
import com.pellelio.geo.model.ReferenceSystem;

public final class GridPresets {
	public static final ReferenceSystem osgbDatum = DatumRegistry.osgb1936;
	public static final HelmertParameters toWgs84 = new HelmertParameters(446.448, -125.157, 542.060, 0.1502, 0.2470,
			0.8421, -20.4894);
	public static final HelmertParameters fromWgs84 = new HelmertParameters(-446.448, 125.157, -542.060, -0.1502,
			-0.2470, -0.8421, 20.4894);
	public static final GridProjection britishNationalGrid = new GridProjection("British National Grid", "19916",
			"UK - Great Britain; Isle of Man");

}

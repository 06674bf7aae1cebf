/*
 * Holds named reference ellipsoids as public static fields. Each has a name, a code string,
 * semi-major and semi-minor axes in metres, and a flattening value that is given as a literal for
 * the others.
 */
package com.pellelio.geo.datums;

import com.pellelio.geo.model.Ellipsoid;

public final class EllipsoidRegistry {
	
	public static Ellipsoid wgs84Ellipsoid = new Ellipsoid("WGS 84", "7030", 6378137, 6356752.314245, 0.0033528106647474805);
	public static Ellipsoid grs1967Modified = new Ellipsoid("GRS 1967 Modified", "6618", 6378160, 6356774.719195306, 0.003352891869237217);
	public static Ellipsoid airy1830 = new Ellipsoid("Airy 1830", "7001", 6377563.396, 6356256.91, 0.0033408506414970775);
	public static Ellipsoid grs1980 = new Ellipsoid("GRS 1980", "7019", 6378137, 6356752.31414, 0.003352810681182319);
	public static Ellipsoid krassowsky1940 = new Ellipsoid("Krassowsky 1940", "7024", 6378245, 6356863.019, 0.003352329869259135);
	/**
	 * Here the flattening is computed as (a − b) / a, which gives about 0.003367.
	 */
	public static Ellipsoid international1924Hayford = new Ellipsoid("International 1924 - Hayford", "7022", 6378388, 6356911.946, (6378388 - 6356911.946) / 6378388);
	public static Ellipsoid clarke1866 = new Ellipsoid("Clarke 1866", "7008", 6378206.4, 6356583.8, 0.0033900753039276207);
	public static Ellipsoid bessel1841 = new Ellipsoid("Bessel 1841", "7004", 6377397.155, 6356078.963, 0.0033427731536659817);

}

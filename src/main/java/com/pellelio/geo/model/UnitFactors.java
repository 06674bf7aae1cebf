/*
 * Collects multipliers for converting between metres or square metres and other units, as public
 * static fields grouped by direction. For example, 5 km × metresPerKilometre gives 5000 m, and
 * 5000 m × milesPerMetre gives about 3.107 mi.
 */
package com.pellelio.geo.model;

public final class UnitFactors {
	// Length converted from metres (multiply by these values)
	public static double yardsPerMetre = 1.0936133, kilometresPerMetre = 0.001, milesPerMetre = 0.000621371192,
			feetPerMetre = 3.2808399, nauticalMilesPerMetre = 0.000539956803;

	/**
	 * microFactor is 10⁻⁶; the square-mile and square-nautical-mile factors are written as a
	 * mantissa times 10⁻⁷.
	 */
	public static double hectaresPerSquareMetre = 1.0 / 10000, metresPerCentimetre = 1.0 / 100,
			microFactor = Math.pow(10.0, -6), squareMilesPerSquareMetre = Math.pow(10.0, -7) * 3.86102159,
			acresPerSquareMetre = 0.000247105381, squareFeetPerSquareMetre = 10.7639104,
			squareNauticalMilesPerSquareMetre = Math.pow(10.0, -7) * 2.9155335;

	// Length converted to metres (multiply by these values)
	public static double metresPerYard = 0.9144, metresPerKilometre = 1000, metresPerMile = 1609.344,
			metresPerFoot = 0.3048, metresPerNauticalMile = 1852;

	public static double squareMetresPerHectare = 10000, centimetresPerMetre = 100,
			squareMetresPerSquareKilometre = 1000000, squareMetresPerSquareMile = 2589990, squareMetresPerAcre = 4046.86,
			squareMetresPerSquareFoot = 0.09290304, squareMetresPerSquareNauticalMile = 3429904;
}

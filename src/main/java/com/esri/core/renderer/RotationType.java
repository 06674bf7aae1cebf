package com.esri.core.renderer;

import java.util.Locale;

/**
 * The types of rotation a renderer can apply to a symbol.
 *
 */
public enum RotationType {

	/**
	 * The basis for the feature's rotation is based on cartesian referencing.
	 */
	ARITHMETIC,

	/**
	 * The rotation will be based on the geographic north (y axis).
	 */
	GEOGRAPHIC;

	/**
	 * Returns the RotationType constant corresponding to the input name.
	 * @param value The name of the RotationType to retrieve.
	 * @return The RotationType enum.
	 */
	public static RotationType fromString(String value)
	{
		if (value == null)
		{
			return null;
		}

		for (RotationType type : values())
		{
			// Case-insensitive match on the constant name, so "Geographic" gives GEOGRAPHIC;
			// anything else, like null, gives null.
			if (value.equalsIgnoreCase(type.toString()))
			{
				return type;
			}
		}
		return null;
	}
	
	/**
	 * Provides the JSON value associated with this enum constant.
	 */
	public final String getValue()
	{
		// A fixed locale keeps the lowercase result independent of the device default, e.g.
		// ARITHMETIC always becomes "arithmetic".
		return name().toLowerCase(Locale.ENGLISH);
	}
}

package com.esri.android.map.popup;

/**
 * JUST_CHECK only reports conflicts. UPDATE_SUBTYPE keeps values and clears those outside the new
 * domain. UPDATE_SUBTYPE_AND_ATTRIBUTES takes the template's values.
 */
enum ArcGISEditAttributesAdapter$UPDATE_TYPE {
		JUST_CHECK, UPDATE_SUBTYPE, UPDATE_SUBTYPE_AND_ATTRIBUTES;
	}

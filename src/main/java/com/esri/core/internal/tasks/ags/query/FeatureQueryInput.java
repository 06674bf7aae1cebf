package com.esri.core.internal.tasks.ags.query;

/**
 * The layer query parameters under the name the feature service table uses.
 */
public class FeatureQueryInput extends FeatureQueryParameters {
	private static final long serialVersionUID = 1L;
}

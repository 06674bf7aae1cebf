package com.esri.core.tasks.na;

import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.List;

/**
 * Network analysis input given as a list of features (graphics with attributes such as "Name").
 */
public class NAFeaturesAsFeature extends NAFeatures {

	private final List<Graphic> features = new ArrayList<Graphic>();

	public NAFeaturesAsFeature() {
	}

	/**
	 * The features, in input order; an index into this list names a stop or barrier.
	 */
	public List<Graphic> getFeatures() {
		return features;
	}
}

/*
 * Collects edit errors for features and for attachments in two separate lists, in the order they
 * are added. The getters return the live lists, so changes made through them affect this object.
 */
package com.esri.core.geodatabase;

import java.util.ArrayList;
import java.util.List;

public class GeodatabaseFeatureTableEditErrors {
	private List featureEditResults = new ArrayList();
	private List attachmentEditResults = new ArrayList();

	public void addAttachmentError(GeodatabaseEditError attachmentError) {
		this.attachmentEditResults.add(attachmentError);
	}

	public void addFeatureError(GeodatabaseEditError featureError) {
		this.featureEditResults.add(featureError);
	}

	public List getAttachmentEditResults() {
		return this.attachmentEditResults;
	}

	public List getFeatureEditResults() {
		return this.featureEditResults;
	}
}

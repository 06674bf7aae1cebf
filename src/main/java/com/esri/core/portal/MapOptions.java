/*
 * Holds a web map's scale range, time values and UTC offset. WebMap's JSON parsing creates it and
 * writes these package-private fields directly.
 */
package com.esri.core.portal;

final class MapOptions {
	MapOptions(WebMap webmap_) {
		this.webmap = webmap_;
	}
	final WebMap webmap;
	private double getMinScale() {
		return this.minScale;
	}
	private double getMaxScale(){
		return this.maxScale;
	}

	double maxScale;
	double minScale;
	public final double[] getTime() {
		return this.time;
	}
	public final double getUtcOffset() {
		return this.utcOffset;
	}
	/**
	 * Stays null unless a time entry is parsed. A time value that is not an array gives an empty
	 * array.
	 */
	double[] time;
	double utcOffset;
}

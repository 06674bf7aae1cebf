/*
 * Holds open paths: isClosed returning false makes the shared path code count only consecutive
 * vertex pairs as segments, with no closing segment back to the start.
 */
package com.esri.core.geometry;

/**
 * One or more open paths.
 */
public class Polyline extends MultiPath {

	private static final long serialVersionUID = 1L;

	public Polyline() {
	}

	@Override
	boolean isClosed() {
		return false;
	}

	@Override
	public Type getType() {
		return Type.POLYLINE;
	}

	@Override
	public Polyline copy() {
		Polyline copy = new Polyline();
		copyPathsTo(copy);
		return copy;
	}
}

package com.esri.core.analysis;

import com.esri.core.geometry.Point;

/**
 * The viewshed analysis function: which cells of an elevation raster can be seen from an
 * observer point, held by the map engine under a handle.
 */
public class Viewshed {

	private long id;
	private Point observer;
	private double observerZOffset;
	private double targetZOffset;

	public Viewshed() {
		this.id = nativeCreate();
	}

	public long getId() {
		return id;
	}

	/**
	 * The observer, in the elevation raster's spatial reference.
	 */
	public void setObserver(Point observer) {
		this.observer = observer;
		if (id != 0L && observer != null)
			nativeSetObserver(id, observer.getX(), observer.getY());
	}

	public Point getObserver() {
		return observer;
	}

	/**
	 * The observer's height above the ground, in the raster's z units.
	 */
	public void setObserverZOffset(double offset) {
		this.observerZOffset = offset;
		if (id != 0L)
			nativeSetObserverZOffset(id, offset);
	}

	public double getObserverZOffset() {
		return observerZOffset;
	}

	/**
	 * The height above the ground of what is looked for at each cell.
	 */
	public void setTargetZOffset(double offset) {
		this.targetZOffset = offset;
		if (id != 0L)
			nativeSetTargetZOffset(id, offset);
	}

	public double getTargetZOffset() {
		return targetZOffset;
	}

	public void dispose() {
		if (id != 0L) {
			nativeDispose(id);
			id = 0L;
		}
	}

	private static native long nativeCreate();

	private static native void nativeSetObserver(long id, double x, double y);

	private static native void nativeSetObserverZOffset(long id, double offset);

	private static native void nativeSetTargetZOffset(long id, double offset);

	private static native void nativeDispose(long id);
}

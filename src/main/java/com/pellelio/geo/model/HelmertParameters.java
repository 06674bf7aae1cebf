package com.pellelio.geo.model;

/**
 * A seven-parameter Helmert shift: translations in metres, rotations in arc seconds, scale in ppm.
 */
public final class HelmertParameters {
	public double translationX;
	public double translationY;
	public double translationZ;
	public double rotationX;
	public double rotationY;
	public double rotationZ;
	public double scale;

	public HelmertParameters(double translationX, double translationY, double translationZ, double rotationX,
			double rotationY, double rotationZ, double scale) {
		this.translationX = translationX;
		this.translationY = translationY;
		this.translationZ = translationZ;
		this.rotationX = rotationX;
		this.rotationY = rotationY;
		this.rotationZ = rotationZ;
		this.scale = scale;
	}
}

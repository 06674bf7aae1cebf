package com.esri.core.raster;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Raster data read from a file (GeoTIFF, DTED, image with world file...).
 */
public class FileRasterSource extends RasterSource {

	/**
	 * Opens the raster file. Throws FileNotFoundException when the path names no readable file,
	 * IllegalArgumentException when the engine cannot read it as a raster.
	 */
	public FileRasterSource(String path) throws FileNotFoundException {
		File file = path == null ? null : new File(path);
		if (file == null || !file.isFile() || !file.canRead())
			throw new FileNotFoundException("Raster file not found: " + path);
		this.id = nativeCreate(file.getAbsolutePath());
		if (this.id == 0L)
			throw new IllegalArgumentException("Unable to read the raster file: " + path);
	}

	private static native long nativeCreate(String path);
}

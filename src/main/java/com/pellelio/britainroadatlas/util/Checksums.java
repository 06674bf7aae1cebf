package com.pellelio.britainroadatlas.util;

/**
 * The expected digest (hex, as FileChecksum.compute gives it) of each downloadable file. They are settings,
 * filled by AppConstants.loadDownloadSettings; an unset one is empty and matches no file.
 */
public final class Checksums {
	public static String basemap500k = "";
	public static String basemap100k = "";
	public static String gazetteer = "";

	private Checksums() {
	}
}

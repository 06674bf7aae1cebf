/*
 * Builds a minimal tile package zip for tests. writeZip puts an XML tiling scheme (conf.xml) and a
 * full extent (conf.cdi) under v101/Layers, both in the British National Grid. write repeats
 * writeZip with a stored padding entry, adjusting its size until the file has exactly the
 * requested length.
 */
package com.pellelio.britainroadatlas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test data: a small tile package (a zip with a tiling scheme in the British National Grid and a
 * full extent), optionally padded to an exact size, as the app checks the size of its map files.
 */
public final class TilePackageFile {
	/**
	 * The WKID written into both the tiling scheme and the extent.
	 */
	public static final int BNG = 27700;
	public static final double XMIN = 0, YMIN = 0, XMAX = 700000, YMAX = 1300000;
	/**
	 * One level of detail per scale, from level 0 at 1:2000000 down to level 7 at 1:10000.
	 */
	public static final double[] SCALES = { 2000000, 1000000, 500000, 250000, 100000, 50000, 25000, 10000 };

	private TilePackageFile() {
	}

	/** Writes the package; with exactSize > 0 a stored padding entry makes the file that long. */
	public static File write(File file, long exactSize) throws IOException {
		int padding = 0;
		while (true) {
			writeZip(file, padding);
			if (exactSize <= 0 || file.length() == exactSize) {
				return file;
			}
			// The first padded write also adds the new entry's zip headers and overshoots. The
			// next pass subtracts that overshoot, and since the header size no longer changes, a
			// third write hits the size exactly. If the bare package is already larger, padding
			// goes negative and the method throws.
			padding += (int) (exactSize - file.length());
			if (padding < 0) {
				throw new IOException("the package is larger than " + exactSize + " bytes");
			}
		}
	}

	private static void writeZip(File file, int padding) throws IOException {
		StringBuilder lods = new StringBuilder();
		for (int level = 0; level < SCALES.length; level++) {
			// Resolution is scale × 0.0254 / 96 metres per pixel at 96 DPI; e.g. 10000 gives
			// 2.6458.
			lods.append("<LODInfo><LevelID>").append(level).append("</LevelID><Scale>").append(SCALES[level])
					.append("</Scale><Resolution>").append(SCALES[level] * 0.0254 / 96).append("</Resolution></LODInfo>");
		}
		String spatialReference = "<SpatialReference><WKID>" + BNG + "</WKID><LatestWKID>" + BNG
				+ "</LatestWKID></SpatialReference>";
		String conf = "<?xml version='1.0' encoding='utf-8'?><CacheInfo><TileCacheInfo>" + spatialReference
				+ "<TileOrigin><X>-5220400</X><Y>15524400</Y></TileOrigin><TileCols>256</TileCols>"
				+ "<TileRows>256</TileRows><DPI>96</DPI><LODInfos>" + lods + "</LODInfos></TileCacheInfo>"
				+ "<TileImageInfo><CacheTileFormat>PNG</CacheTileFormat></TileImageInfo></CacheInfo>";
		String cdi = "<?xml version='1.0' encoding='utf-8'?><EnvelopeN><XMin>" + XMIN + "</XMin><YMin>" + YMIN
				+ "</YMin><XMax>" + XMAX + "</XMax><YMax>" + YMAX + "</YMax>" + spatialReference + "</EnvelopeN>";
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry("v101/Layers/conf.xml"));
			out.write(conf.getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
			out.putNextEntry(new ZipEntry("v101/Layers/conf.cdi"));
			out.write(cdi.getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
			if (padding > 0) {
				byte[] zeros = new byte[1 << 16];
				ZipEntry entry = new ZipEntry("v101/Layers/_alllayers/L00/R0000C0000.bundle");
				// STORED keeps the bytes uncompressed, so the file grows by exactly the padding.
				// Such an entry needs its size and CRC set before putNextEntry, so the CRC is
				// computed first.
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(padding);
				CRC32 crc = new CRC32();
				// Both loops walk the padding in 64 KiB chunks, with a shorter last chunk.
				for (int left = padding; left > 0; left -= zeros.length) {
					crc.update(zeros, 0, Math.min(left, zeros.length));
				}
				entry.setCrc(crc.getValue());
				out.putNextEntry(entry);
				for (int left = padding; left > 0; left -= zeros.length) {
					out.write(zeros, 0, Math.min(left, zeros.length));
				}
				out.closeEntry();
			}
		}
	}
}

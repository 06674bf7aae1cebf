// Stand-in for the map engine's native library (runtimecore_java): the part that reads a tile
// package. A tile package is a zip; its tiling scheme (conf.xml: spatial reference, levels of detail)
// and its full extent (conf.cdi: an XML envelope) are read from the file.
// The tiles themselves are never read: the stand-in draws nothing.
package com.pellelio.britainroadatlas.host.engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class TilePackage {
	static final String TILING_SCHEME = "conf.xml";
	static final String FULL_EXTENT = "conf.cdi";

	/** The well-known id of the spatial reference, or 0 when the scheme gives only its text. */
	int wkid;
	String wkt;
	/** xmin, ymin, xmax, ymax */
	double[] fullExtent;

	private TilePackage() {
	}

	/**
	 * Reads the tiling scheme and the full extent of the tile package at the path.
	 * 
	 * @throws IOException when the file is no zip, lacks either entry, or holds no usable scheme
	 */
	static TilePackage read(String path) throws IOException {
		File file = new File(path);
		if (!file.isFile()) {
			throw new IOException("Not a tile package file: " + path);
		}
		TilePackage tiles = new TilePackage();
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry scheme = find(zip, TILING_SCHEME);
			ZipEntry extent = find(zip, FULL_EXTENT);
			if (scheme == null || extent == null) {
				throw new IOException("No " + TILING_SCHEME + " and " + FULL_EXTENT + " in " + path);
			}
			tiles.readTilingScheme(parse(zip, scheme));
			tiles.readFullExtent(parse(zip, extent));
		}
		return tiles;
	}

	/** The first entry whose file name (the part after the last '/') is the given one. */
	private static ZipEntry find(ZipFile zip, String fileName) {
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (entry.isDirectory()) {
				continue;
			}
			String name = entry.getName().replace('\\', '/');
			name = name.substring(name.lastIndexOf('/') + 1);
			if (name.toLowerCase(Locale.ROOT).equals(fileName)) {
				return entry;
			}
		}
		return null;
	}

	private static Element parse(ZipFile zip, ZipEntry entry) throws IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// a parser without the feature reads no DTD anyway
		}
		try (InputStream in = zip.getInputStream(entry)) {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(in);
			return document.getDocumentElement();
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Can not read " + entry.getName() + ": " + e.getMessage(), e);
		}
	}

	private void readTilingScheme(Element root) throws IOException {
		Element sr = first(root, "SpatialReference");
		if (sr != null) {
			wkid = (int) number(sr, "WKID", 0);
			if (wkid <= 0) {
				wkid = (int) number(sr, "LatestWKID", 0);
			}
			wkt = text(sr, "WKT");
		}
		if (wkid <= 0 && (wkt == null || wkt.length() == 0)) {
			throw new IOException("The tiling scheme has no spatial reference");
		}
		boolean hasLevel = false;
		for (Element lod : all(root, "LODInfo")) {
			if (number(lod, "Resolution", Double.NaN) > 0 && number(lod, "Scale", Double.NaN) > 0) {
				hasLevel = true;
			}
		}
		if (!hasLevel) {
			throw new IOException("The tiling scheme has no levels of detail");
		}
	}

	private void readFullExtent(Element root) throws IOException {
		double xmin = number(root, "XMin", Double.NaN);
		double ymin = number(root, "YMin", Double.NaN);
		double xmax = number(root, "XMax", Double.NaN);
		double ymax = number(root, "YMax", Double.NaN);
		if (!(xmax > xmin) || !(ymax > ymin)) {
			throw new IOException("The full extent is no envelope");
		}
		fullExtent = new double[] { xmin, ymin, xmax, ymax };
	}

	private static String localName(Node node) {
		String name = node.getLocalName();
		return name != null ? name : node.getNodeName().substring(node.getNodeName().indexOf(':') + 1);
	}

	/** The first element below the parent, at any depth, with the local name. */
	private static Element first(Element parent, String name) {
		List<Element> found = all(parent, name);
		return found.isEmpty() ? null : found.get(0);
	}

	private static List<Element> all(Element parent, String name) {
		List<Element> found = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++) {
			if (name.equals(localName(nodes.item(i)))) {
				found.add((Element) nodes.item(i));
			}
		}
		return found;
	}

	private static String text(Element parent, String name) {
		Element e = first(parent, name);
		return e == null ? null : e.getTextContent().trim();
	}

	private static double number(Element parent, String name, double otherwise) {
		String s = text(parent, name);
		if (s == null || s.length() == 0) {
			return otherwise;
		}
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
}

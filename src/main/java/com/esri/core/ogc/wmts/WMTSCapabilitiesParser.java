/*
 * Builds a WMTSServiceInfo from the SAX events of a capabilities document. startElement pushes
 * each element name on a stack and, judging by the enclosing element, opens a layer, style, link,
 * limits, tile matrix set, tile matrix or bounding box in a field. endElement pops the name,
 * writes the element's trimmed text into whichever object is open, and on its closing tag adds the
 * finished object to its owner and clears the field. The Get address inside the GetTile operation
 * becomes the service's KVP URL.
 */
package com.esri.core.ogc.wmts;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ogc.XmlHandlerBase;
import com.esri.core.internal.tasks.wms.BoundingBox;
import com.esri.core.internal.tasks.wms.WmsCapabilities;
import com.esri.core.ogc.ResourceUrlInfo;

import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * SAX handler that reads a WMTS 1.0.0 capabilities document into a WMTSServiceInfo. Corners
 * are stored in x/y order: codes whose axis order is latitude first (e.g. EPSG:4326) are
 * swapped.
 */
class WMTSCapabilitiesParser extends XmlHandlerBase {
	private static final long serialVersionUID = 1L;

	private final WMTSServiceInfo info;
	/**
	 * Names of the open elements, innermost on top; the top is the parent a callback checks.
	 */
	private final Stack<String> elements = new Stack<String>();

	/**
	 * Objects under construction; each is null outside its element, and the null checks below keep
	 * stray tags from touching them.
	 */
	private WMTSLayerInfo layer;
	private WMTSStyle style;
	private WMTSTileMatrixSetLink link;
	private WMTSTileMatrixLimits limits;
	private WMTSTileMatrixSet matrixSet;
	private WMTSTileMatrix matrix;
	private BoundingBox box;
	private double[] lowerCorner;
	private double[] upperCorner;
	private boolean inGetTile;

	WMTSCapabilitiesParser(WMTSServiceInfo info) {
		this.info = info;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		super.startElement(uri, localName, qName, attributes);
		String element = getElementName(uri, localName, qName);
		// Peeked before the push, so parent is the enclosing element, not this one.
		String parent = elements.isEmpty() ? null : elements.peek();
		elements.push(element);

		if ("Layer".equals(element) && "Contents".equals(parent)) {
			layer = new WMTSLayerInfo(info);
		} else if ("TileMatrixSet".equals(element) && "Contents".equals(parent)) {
			matrixSet = new WMTSTileMatrixSet();
		} else if ("TileMatrix".equals(element) && matrixSet != null
				&& "TileMatrixSet".equals(parent)) {
			matrix = new WMTSTileMatrix();
		} else if (layer != null && "Style".equals(element)) {
			style = new WMTSStyle(null);
			// A missing isDefault attribute gives false.
			style.isDefault = "true".equalsIgnoreCase(getAttributeValue(attributes, "isDefault"));
		} else if (layer != null && "TileMatrixSetLink".equals(element)) {
			link = new WMTSTileMatrixSetLink(null);
		} else if (link != null && "TileMatrixLimits".equals(element)) {
			limits = new WMTSTileMatrixLimits();
		} else if (layer != null && "ResourceURL".equals(element)) {
			String[] values = getAttributeValues(attributes, "resourceType", "format",
					"template");
			layer.resourceUrls.add(new ResourceUrlInfo(values[0], values[1], values[2]));
		} else if ("WGS84BoundingBox".equals(element) || "BoundingBox".equals(element)) {
			box = new BoundingBox();
			box.setSrs("WGS84BoundingBox".equals(element) ? BoundingBox.CRS_84
					: getAttributeValue(attributes, "crs"));
			// Resetting the corners keeps a previous box's corners out of this one.
			lowerCorner = null;
			upperCorner = null;
		} else if ("Operation".equals(element)) {
			// Every Operation resets the flag, so only Get elements inside GetTile are seen.
			inGetTile = "GetTile".equals(getAttributeValue(attributes, "name"));
		} else if (inGetTile && "Get".equals(element) && info.kvpUrl == null) {
			info.kvpUrl = getAttributeValue(attributes, "xlink:href");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String text = getText().trim();
		super.endElement(uri, localName, qName);
		// Guards an end event with no matching start.
		if (elements.isEmpty())
			return;
		String element = elements.pop();
		String parent = elements.isEmpty() ? null : elements.peek();

		if ("Title".equals(element)) {
			if ("ServiceIdentification".equals(parent))
				info.title = text;
			else if ("Layer".equals(parent) && layer != null)
				layer.title = text;
		} else if ("Identifier".equals(element)) {
			if ("Layer".equals(parent) && layer != null)
				layer.identifier = text;
			else if ("Style".equals(parent) && style != null)
				style.identifier = text;
			else if ("TileMatrix".equals(parent) && matrix != null)
				matrix.identifier = text;
			else if ("TileMatrixSet".equals(parent) && matrixSet != null)
				matrixSet.identifier = text;
		} else if ("Style".equals(element) && style != null) {
			layer.styles.add(style);
			style = null;
		} else if ("Format".equals(element) && "Layer".equals(parent) && layer != null) {
			layer.formats.add(text);
		} else if ("TileMatrixSet".equals(element) && "TileMatrixSetLink".equals(parent)
				&& link != null) {
			link.tileMatrixSetIdentifier = text;
		} else if (limits != null && "TileMatrixLimits".equals(parent)) {
			readLimit(element, text);
		} else if ("TileMatrixLimits".equals(element) && limits != null) {
			link.limits.add(limits);
			limits = null;
		} else if ("TileMatrixSetLink".equals(element) && link != null) {
			layer.tileMatrixSetLinks.add(link);
			link = null;
		} else if ("Layer".equals(element) && "Contents".equals(parent) && layer != null) {
			info.layerInfos.add(layer);
			layer = null;
		} else if ("SupportedCRS".equals(element) && matrixSet != null && matrix == null) {
			matrixSet.supportedCRSCode = text;
			int wkid = BoundingBox.parseSrid(text);
			// A code whose id parses to zero or less leaves supportedCRS null while the code text
			// is still kept.
			matrixSet.supportedCRS = wkid > 0 ? SpatialReference.create(wkid) : null;
		} else if (matrix != null && "TileMatrix".equals(parent)) {
			readMatrix(element, text);
		} else if ("TileMatrix".equals(element) && matrix != null) {
			matrixSet.tileMatrices.add(matrix);
			matrix = null;
		} else if ("TileMatrixSet".equals(element) && "Contents".equals(parent)
				&& matrixSet != null) {
			info.tileMatrixSets.add(matrixSet);
			matrixSet = null;
		} else if ("LowerCorner".equals(element)) {
			lowerCorner = readPair(text);
		} else if ("UpperCorner".equals(element)) {
			upperCorner = readPair(text);
		} else if (("WGS84BoundingBox".equals(element) || "BoundingBox".equals(element))
				&& box != null) {
			// A box missing either corner is dropped.
			if (lowerCorner != null && upperCorner != null) {
				Envelope envelope = new Envelope(lowerCorner[0], lowerCorner[1], upperCorner[0],
						upperCorner[1]);
				// In a latitude-first CRS, LowerCorner "10 20" ends as x=20, y=10.
				if (isSwapped(box.getSrs()))
					envelope = BoundingBox.swapAxes(envelope);
				box.setEnvelope(envelope);
				// A box inside a layer belongs to that layer; otherwise one inside a tile matrix
				// set becomes its extent.
				if (layer != null)
					layer.boundingBoxes.add(box);
				else if (matrixSet != null)
					matrixSet.extent = envelope;
			}
			box = null;
		} else if ("Operation".equals(element)) {
			inGetTile = false;
		}
	}

	/**
	 * Non-numeric row or column text leaves that field at its default.
	 */
	private void readLimit(String element, String text) {
		if ("TileMatrix".equals(element)) {
			limits.tileMatrix = text;
			return;
		}
		int value;
		try {
			value = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return;
		}
		if ("MinTileRow".equals(element))
			limits.minTileRow = value;
		else if ("MaxTileRow".equals(element))
			limits.maxTileRow = value;
		else if ("MinTileCol".equals(element))
			limits.minTileCol = value;
		else if ("MaxTileCol".equals(element))
			limits.maxTileCol = value;
	}

	private void readMatrix(String element, String text) {
		try {
			if ("ScaleDenominator".equals(element)) {
				matrix.scaleDenominator = Double.parseDouble(text);
			} else if ("TopLeftCorner".equals(element)) {
				double[] corner = readPair(text);
				if (corner != null) {
					// Uses the set's SupportedCRS code, so it only swaps when that element came
					// before this TileMatrix; e.g. "10 20" in a latitude-first set gives Point(20,
					// 10).
					boolean swap = matrixSet != null && isSwapped(matrixSet.supportedCRSCode);
					matrix.topLeftCorner = swap ? new Point(corner[1], corner[0]) : new Point(
							corner[0], corner[1]);
				}
			} else if ("TileWidth".equals(element)) {
				matrix.tileWidth = Integer.parseInt(text);
			} else if ("TileHeight".equals(element)) {
				matrix.tileHeight = Integer.parseInt(text);
			} else if ("MatrixWidth".equals(element)) {
				matrix.matrixWidth = Integer.parseInt(text);
			} else if ("MatrixHeight".equals(element)) {
				matrix.matrixHeight = Integer.parseInt(text);
			}
		} catch (NumberFormatException e) {
			// a malformed value leaves the field unset
		}
	}

	/**
	 * Two numbers separated by blanks, or null.
	 */
	private static double[] readPair(String text) {
		// "  -180  90 " gives [-180, 90]; numbers past the second are ignored, and a single number
		// gives null.
		String[] parts = text.trim().split("\\s+");
		if (parts.length < 2)
			return null;
		try {
			return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * WMTS gives coordinates in the axis order of the reference system, as WMS 1.3.0 does.
	 */
	private static boolean isSwapped(String crs) {
		return BoundingBox.isAxisSwapped(WmsCapabilities.VERSION_1_3_0, crs);
	}
}

package com.esri.core.internal.tasks.wms;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * One Layer element of a WMS capabilities document: its name, title, abstract, legend, the
 * reference system codes it lists, its bounding boxes and its child layers. The parser hands it
 * the elements and text found directly inside it (not inside child layers).
 */
public class Layer2 implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String title;
	private String legendUrl;
	private final List<String> layerNames = new ArrayList<String>();
	private final List<BoundingBox> boundingBoxes = new ArrayList<BoundingBox>();
	private BoundingBox latLonBox;
	private BoundingBox geographicBox;
	private final List<Layer2> children = new ArrayList<Layer2>();
	private SpatialReference spatialReference;
	private Envelope envelope;

	/** The open elements inside this layer, innermost last. */
	private transient Stack<String> elements = new Stack<String>();
	private transient StringBuilder text = new StringBuilder();
	/** West, east, south, north of an EX_GeographicBoundingBox being read. */
	private transient double[] geographic;

	public void addChild(Layer2 child) {
		children.add(child);
	}

	/**
	 * Starts an element found inside this layer.
	 */
	public void handleElement(String element, Attributes attributes) {
		if (elements == null)
			elements = new Stack<String>();
		elements.push(element);
		text = new StringBuilder();
		if ("BoundingBox".equals(element)) {
			BoundingBox box = readBox(attributes);
			String srs = value(attributes, "CRS");
			if (srs == null)
				srs = value(attributes, "SRS");
			box.setSrs(srs);
			boundingBoxes.add(box);
		} else if ("LatLonBoundingBox".equals(element)) {
			latLonBox = readBox(attributes);
			latLonBox.setSrs(BoundingBox.EPSG_4326);
		} else if ("EX_GeographicBoundingBox".equals(element)) {
			geographic = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
		} else if ("OnlineResource".equals(element) && elements.contains("LegendURL")
				&& legendUrl == null) {
			String href = value(attributes, "xlink:href");
			if (href == null)
				href = value(attributes, "href");
			legendUrl = href;
		}
	}

	/**
	 * Text found inside this layer.
	 */
	public void appendText(char[] ch, int start, int length) {
		if (text == null)
			text = new StringBuilder();
		text.append(ch, start, length);
	}

	/**
	 * Ends an element found inside this layer and takes its text.
	 */
	public void endElement(String element) {
		String value = text == null ? "" : text.toString().trim();
		text = new StringBuilder();
		if (elements == null || elements.isEmpty())
			return;
		elements.pop();
		boolean direct = elements.isEmpty();
		if (direct && "Name".equals(element)) {
			name = value;
		} else if (direct && "Title".equals(element)) {
			title = value;
		} else if (direct && ("SRS".equals(element) || "CRS".equals(element))) {
			// WMS 1.1.1 allows several codes separated by blanks in one element.
			for (String code : value.split("\\s+")) {
				if (code.length() > 0 && !layerNames.contains(code))
					layerNames.add(code);
			}
		} else if (geographic != null) {
			try {
				if ("westBoundLongitude".equals(element))
					geographic[0] = Double.parseDouble(value);
				else if ("eastBoundLongitude".equals(element))
					geographic[1] = Double.parseDouble(value);
				else if ("southBoundLatitude".equals(element))
					geographic[2] = Double.parseDouble(value);
				else if ("northBoundLatitude".equals(element))
					geographic[3] = Double.parseDouble(value);
			} catch (NumberFormatException e) {
				// the box stays incomplete and is dropped below
			}
			if ("EX_GeographicBoundingBox".equals(element)) {
				if (!Double.isNaN(geographic[0]) && !Double.isNaN(geographic[1])
						&& !Double.isNaN(geographic[2]) && !Double.isNaN(geographic[3])) {
					geographicBox = new BoundingBox();
					geographicBox.setSrs(BoundingBox.CRS_84);
					geographicBox.setEnvelope(new Envelope(geographic[0], geographic[2],
							geographic[1], geographic[3]));
				}
				geographic = null;
			}
		}
	}

	private static String value(Attributes attributes, String name) {
		String value = attributes.getValue(name);
		if (value == null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				String qName = attributes.getQName(i);
				String local = qName.indexOf(':') >= 0 ? qName.substring(qName.indexOf(':') + 1)
						: qName;
				if (local.equals(name.indexOf(':') >= 0 ? name.substring(name.indexOf(':') + 1)
						: name))
					return attributes.getValue(i);
			}
		}
		return value;
	}

	private static BoundingBox readBox(Attributes attributes) {
		BoundingBox box = new BoundingBox();
		try {
			box.setEnvelope(new Envelope(Double.parseDouble(value(attributes, "minx")), Double
					.parseDouble(value(attributes, "miny")), Double.parseDouble(value(attributes,
					"maxx")), Double.parseDouble(value(attributes, "maxy"))));
		} catch (RuntimeException e) {
			// missing or malformed corners leave the box without an envelope
		}
		return box;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLegendUrl() {
		return legendUrl;
	}

	public void setLegendUrl(String legendUrl) {
		this.legendUrl = legendUrl;
	}

	/**
	 * The reference system codes (CRS or SRS elements) the layer lists.
	 */
	public List<String> getLayerNames() {
		return layerNames;
	}

	public List<BoundingBox> getBoundingBoxes() {
		return boundingBoxes;
	}

	/**
	 * The WMS 1.1 LatLonBoundingBox, in degrees, or null.
	 */
	public BoundingBox getLatLonBox() {
		return latLonBox;
	}

	/**
	 * The WMS 1.3 EX_GeographicBoundingBox, in degrees, or null.
	 */
	public BoundingBox getGeographicBox() {
		return geographicBox;
	}

	public List<Layer2> getChildren() {
		return children;
	}

	/**
	 * Same as getChildren.
	 */
	public List<Layer2> getSubLayers() {
		return children;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	public Envelope getExtent() {
		return envelope;
	}

	public void setEnvelope(Envelope envelope) {
		this.envelope = envelope;
	}
}

/*
 * Builds a WmsCapabilities model from the SAX events of a WMS capabilities document. startDocument
 * creates the model. startElement and endElement keep a stack of element names and a stack of open
 * Layer2 objects, so text and elements inside a layer go to the innermost layer. Those outside any
 * layer set the name, title, abstract, online resource and formats, but only under a Service,
 * GetMap or Map ancestor. Only Layer elements at depth zero are added to the model; nested ones
 * become children. At endDocument the last top-level layer is taken as the root, and its extent
 * becomes the document bounding box. resolveLayers then walks the whole tree to set each layer's
 * spatial reference and envelope.
 */
package com.esri.core.internal.tasks.wms;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ogc.XmlHandlerBase;

import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;

public class CapabilitiesParser extends XmlHandlerBase {
	public static final String XLINK_NAMESPACE = "http://www.w3.org/1999/xlink";

	public static final String WMS_NAMESPACE = "http://www.opengis.net/wms";

	private static final long serialVersionUID = 1L;

	private WmsCapabilities capabilities = null;

	/**
	 * Names of the open elements in the accepted namespaces, innermost last; contains() checks on
	 * it make a value count only when the right ancestor is open.
	 */
	private Stack elementStack = new Stack();

	/**
	 * Layer2 objects for the open Layer elements, innermost last; while it is non-empty, text and
	 * elements are delegated to the top layer instead of the service-level readers.
	 */
	private Stack layerStack = new Stack();

	/**
	 * Count of open Layer elements; zero means the next Layer is top-level and is registered with
	 * the model.
	 */
	private int layerDepth = 0;

	/**
	 * Non-null between a Format start and end tag outside layers; the name of any element started
	 * in that span is reported as a format.
	 */
	private FormatSink formatSink = null;

	/**
	 * Does nothing unless the root lists layer names. It walks the tree with an explicit stack and
	 * asks findExtent, with inheritance off, for an extent matched against the root's names. When
	 * that box has an SRS, the layer gets a spatial reference if parseSrid returns something other
	 * than -1. It also gets the box's envelope, axis-swapped when isAxisSwapped reports true for
	 * the document version.
	 */
	private void resolveLayers(Layer2 root) {
		if (root != null && root.getLayerNames() != null
				&& root.getLayerNames().size() != 0) {
			Stack lyrStack = new Stack();
			lyrStack.push(root);
			while (!lyrStack.isEmpty()) {
				Layer2 lyr = (Layer2) lyrStack.pop();
				BoundingBox bb = findExtent(root.getLayerNames(), lyr, false, capabilities.getVersion());
				if (bb != null) {
					String srs = bb.getSrs();
					if (srs != null) {
						int srid = BoundingBox.parseSrid(srs);
						if (srid != -1)
							lyr.setSpatialReference(SpatialReference
									.create(srid));
						lyr.setEnvelope(BoundingBox.isAxisSwapped(capabilities.getVersion(),srs)?BoundingBox.swapAxes(bb
								.getEnvelope()):bb.getEnvelope());
					}
				}

				// Every child is pushed, so all nested layers are visited; each layer is set on
				// its own, so visiting order does not change the result.
				if (lyr.getChildren() != null && lyr.getChildren().size() > 0) {
					Iterator itr = lyr.getChildren().iterator();
					while (itr != null && itr.hasNext()) {
						lyrStack.push(itr.next());
					}
				}

			}

		}
	}

	private void readVersion(Attributes attributes) {
		// Only the first requested attribute, version, is used; a blank value leaves any earlier
		// version in place.
		String[] vs = getAttributeValues(attributes, "version", "updateSequence");
		if (vs[0] != null && vs[0].trim().length() > 0) {
			capabilities.setVersion(vs[0]);
		}
	}

	/**
	 * Prefers the prefixed xlink:href attribute and falls back to plain href; the URL is kept only
	 * under a GetMap or Map element.
	 */
	private void readHref(Attributes attributes) {
		String url = getAttributeValue(attributes, "xlink:href");
		if (url == null) {
			url = getAttributeValue(attributes, "href");
		}
		if (url != null && url.trim().length() > 0) {
			url = url.trim();
			if (elementStack.contains("GetMap") || elementStack.contains("Map"))
				capabilities.setOnlineResource(url);
		}
	}

	/**
	 * Accepts the WMS namespace, the XLink namespace and no namespace; elements in other
	 * namespaces never reach the element stack, which keeps pushes and pops matched.
	 */
	private boolean isWmsNamespace(String uri) {
		return (WMS_NAMESPACE.equals(uri) || "".equals(uri) || XLINK_NAMESPACE
				.equals(uri));
	}

	/**
	 * Layer names never arrive here, because characters() sends text inside a layer to that layer.
	 */
	private void readName(String name) {
		if (name != null && name.length() > 0) {
			if (elementStack.contains("Service")) {
				capabilities.setName(name);
			}
		}
	}

	/**
	 * Reads the onlineResource attribute of a Get element under the same GetMap or Map condition
	 * as readHref; whichever of the two runs last decides the stored URL.
	 */
	private void readOnlineResource(Attributes attributes) {
		String url;
		url = getAttributeValue(attributes, "onlineResource");
		if (url != null && url.trim().length() > 0) {
			url = url.trim();
			if (elementStack.contains("GetMap") || elementStack.contains("Map"))
				capabilities.setOnlineResource(url);
		}
	}

	private void readTitle(String title) {
		if (title != null && title.length() > 0) {
			if (elementStack.contains("Service")) {
				capabilities.setTitle(title);
			}
		}

	}

	private void readAbstract(String ab) {
		if (ab != null && ab.length() > 0) {
			if (elementStack.contains("Service")) {
				capabilities.setAbstractText(ab);
			}
		}
	}

	public WmsCapabilities getCapabilities() {
		return capabilities;
	}

	/**
	 * Chooses a box for lyr using the root's name list. If the list holds CRS_84 or EPSG_4326, it
	 * returns the first box in either of those, else the first box. Without boxes, it builds one
	 * from the lat-lon or geographic box projected from 4326 to 102100, or else tries the children
	 * when inherit is set. Without those names, it returns the first box, or builds one from a
	 * lat-lon or geographic box when CRS_KEY or SRS_KEY is listed. Otherwise the result is null,
	 * or with inherit the first child result.
	 */
	BoundingBox findExtent(List layerNames, Layer2 lyr, boolean inherit, String version) {
		BoundingBox ext = null;
		List boxes;
		boxes = lyr.getBoundingBoxes();
		if (layerNames != null && layerNames.size() > 0) {
			boolean has84 = layerNames.contains(BoundingBox.CRS_84);
			boolean has4326 = layerNames.contains(BoundingBox.EPSG_4326);
			if (has84 || has4326) {
				Iterator boxItr = null;
				if (boxes != null && boxes.size() > 0) {
					for (boxItr = boxes.iterator(); boxItr.hasNext();) {
						ext = (BoundingBox) boxItr.next();
						if (ext.getSrs().equals(BoundingBox.CRS_84)
								|| ext.getSrs().equals(BoundingBox.EPSG_4326)) {
							return ext;
						}
					}
					// No box is in a geographic SRS, so the first box stands in, whatever its SRS.
					return (BoundingBox) boxes.get(0);
				} else if (lyr.getLatLonBox() != null) {
					ext = new BoundingBox();
					ext.setSrs(has84 ? BoundingBox.CRS_84
							: BoundingBox.EPSG_4326);
					ext.setEnvelope((Envelope) GeometryEngine.project(lyr
							.getLatLonBox().getEnvelope(), SpatialReference
							.create(4326), SpatialReference.create(102100)));
					return ext;
				} else if (lyr.getGeographicBox() != null) {
					ext = new BoundingBox();
					ext.setSrs(has84 ? BoundingBox.CRS_84
							: BoundingBox.EPSG_4326);
					ext.setEnvelope((Envelope) GeometryEngine.project(lyr
							.getGeographicBox().getEnvelope(), SpatialReference
							.create(4326), SpatialReference.create(102100)));
					return ext;
				} else if (inherit && lyr.getChildren() != null && lyr.getChildren().size() > 0) {
					Iterator itr = lyr.getChildren().iterator();
					while (itr.hasNext()) {
						BoundingBox te = findExtent(layerNames,
								(Layer2) itr.next(), true, version);
						if (te != null)
							return te;
					}
				}
			} else if (boxes != null && boxes.size() > 0) {
				ext = (BoundingBox) boxes.get(0);
				return ext;
			} else if (lyr.getLatLonBox() != null || lyr.getGeographicBox() != null){
				
				//Looking for a spatial reference
				if (!layerNames.contains(BoundingBox.CRS_KEY)&&!layerNames.contains(BoundingBox.SRS_KEY))
					return null;
				
				ext = new BoundingBox();
				// CRS_KEY takes precedence when both keys are listed.
				ext.setSrs(layerNames.contains(BoundingBox.CRS_KEY)?BoundingBox.CRS_KEY:BoundingBox.SRS_KEY);
				
				// Axes are swapped only for version 1.3.0 with SRS_KEY chosen; version 1.1.1, or a
				// listed CRS_KEY, keeps the box as is.
				if (lyr.getLatLonBox() != null)
					ext.setEnvelope((!layerNames.contains(BoundingBox.CRS_KEY)&&version.equals(WmsCapabilities.VERSION_1_3_0))?BoundingBox.swapAxes(lyr.getLatLonBox().getEnvelope()):lyr.getLatLonBox().getEnvelope(
							));
				else 
					ext.setEnvelope((!layerNames.contains(BoundingBox.CRS_KEY)&&version.equals(WmsCapabilities.VERSION_1_3_0))?BoundingBox.swapAxes(lyr.getGeographicBox().getEnvelope()):lyr.getGeographicBox().getEnvelope(
							));
				return ext;
			}
			else if (!inherit)
				return null;
			else {
				if (lyr.getChildren() != null && lyr.getChildren().size() > 0) {
					Iterator itr = lyr.getChildren().iterator();
					while (itr != null && itr.hasNext()) {
						BoundingBox te = findExtent(layerNames,
								(Layer2) itr.next(), true, version);
						if (te != null)
							return te;
					}
				}
			}

		}
		return null;
	}

	/**
	 * Reached directly and through FormatSink; Format text outside GetMap or Map is dropped.
	 */
	void addFormat(String format){
		if (format != null && format.length() > 0) {
			if (elementStack.contains("GetMap") || elementStack.contains("Map"))
				capabilities.addFormat(format);
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		super.characters(ch, start, length);
		String txt = new String(ch, start, length).trim();
		
		if (layerStack.isEmpty()){
			if (!elementStack.isEmpty()){
				String topElement = (String) elementStack.lastElement();
				if (topElement.equals("Format"))
					addFormat(txt);
				else if (topElement.equals("Name"))
					readName(txt);
				else if (topElement.equals("Title"))
					readTitle(txt);
				else if (topElement.equals("Abstract"))
					readAbstract(txt);
			}
		} else {
			((Layer2)layerStack.lastElement()).appendText(ch,start,length);
		}

	}

	@Override
	public void endDocument() {
		// Collect layer information and finish initialization
		//		
		// We get the full layer extent from the last layer in our
		// layers list. This layer is the root of the whole layer
		// tree.
		List layers = capabilities.getLayers();
		Layer2 root = (Layer2) layers.get(layers.size() - 1);
		
		// Inheritance is on here, so a root without boxes of its own can take its extent from a
		// descendant.
		BoundingBox fullExt = findExtent(root.getLayerNames(), root, true, capabilities.getVersion());
		capabilities.setBoundingBox(fullExt);
		
		// Resolve spatial references and envelopes for each layer
		resolveLayers(root);
		
		return;

	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		super.endElement(uri, localName, qName);

		if (!isWmsNamespace(uri))
			return;
		
		String element = (String) elementStack.pop();
		if ("Layer".equals(element)){
			layerStack.pop();
			layerDepth--;
		} else if (!layerStack.isEmpty()){
			((Layer2)layerStack.lastElement()).endElement(element);	
		} else if ("Format".equals(element))
			formatSink = null;
	}

	@Override
	public void startDocument() {
		capabilities = new WmsCapabilities();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		super.startElement(uri, localName, qName, attributes);
		
		if (!isWmsNamespace(uri))
			return;

		String element = getElementName(uri, localName, qName);
		
		elementStack.push(element);
		
		if ("Layer".equals(element)){
			Layer2 currentLayer = new Layer2();
			// The new layer is attached to the enclosing layer, if any, before it becomes the
			// innermost one.
			if (!layerStack.isEmpty()) {
				((Layer2) layerStack.lastElement()).addChild(currentLayer);
			}
			layerStack.push(currentLayer);
			if (layerDepth == 0)
				capabilities.addLayer(currentLayer);
			layerDepth++ ;
		} else if (!layerStack.isEmpty()){
			((Layer2)layerStack.lastElement()).handleElement(element,attributes);	
		} else if ("WMS_Capabilities".equals(element))
			readVersion(attributes);
		else if ("WMT_MS_Capabilities".equals(element))
			readVersion(attributes);
		else if ("OnlineResource".equals(element))
			readHref(attributes);
		else if ("Get".equals(element))
			readOnlineResource(attributes);
		else if ("Format".equals(element))
			formatSink = new FormatSink(this);
		else {
			// Any other element started while a Format is open passes its name as a format.
			FormatSink sink = formatSink;
			if (sink != null)
				sink.addFormat(element);
		}

	}

}

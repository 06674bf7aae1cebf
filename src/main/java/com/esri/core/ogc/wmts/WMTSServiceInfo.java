package com.esri.core.ogc.wmts;

import com.esri.core.ags.TileInfo;
import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.HttpServiceUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMapLayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A WMTS service: its title, layers and tile matrix sets, read from its capabilities document
 * or from the description a web map keeps of one of its layers.
 */
public class WMTSServiceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	String serviceUrl;
	String kvpUrl;
	String title;
	final List<WMTSLayerInfo> layerInfos = new ArrayList<WMTSLayerInfo>();
	final List<WMTSTileMatrixSet> tileMatrixSets = new ArrayList<WMTSTileMatrixSet>();

	WMTSServiceInfo(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	/**
	 * The service as a web map layer describes it: one layer (its wmtsInfo layer identifier,
	 * format and template) in one tile matrix set built from its tile info. Level i of the tile
	 * info becomes tile matrix "i"; level 0 is taken as one tile and the tile counts of the
	 * other levels follow from the resolutions.
	 */
	public WMTSServiceInfo(WebMapLayer webMapLayer) {
		this.serviceUrl = webMapLayer.getUrl();
		this.title = webMapLayer.getTitle();

		WMTSLayerInfo layer = new WMTSLayerInfo(this);
		layer.identifier = webMapLayer.getWmtsLayerId();
		layer.title = webMapLayer.getTitle();
		WMTSStyle style = new WMTSStyle("default");
		style.isDefault = true;
		layer.styles.add(style);
		String format = webMapLayer.getFormat();
		if (format != null && format.length() > 0)
			layer.formats.add(format.contains("/") ? format : "image/" + format);

		String matrixSetId = webMapLayer.getWmtsTileMatrixSetId();
		TileInfo tileInfo = webMapLayer.getTileInfo();
		if (tileInfo != null) {
			WMTSTileMatrixSet set = new WMTSTileMatrixSet();
			set.identifier = matrixSetId;
			set.supportedCRS = tileInfo.getSpatialReference();
			if (set.supportedCRS != null)
				set.supportedCRSCode = "EPSG:" + set.supportedCRS.getID();
			double[] scales = tileInfo.getScales();
			double[] resolutions = tileInfo.getResolutions();
			int levels = scales == null ? 0 : scales.length;
			for (int i = 0; i < levels; i++) {
				WMTSTileMatrix matrix = new WMTSTileMatrix();
				matrix.identifier = Integer.toString(i);
				matrix.scaleDenominator = scales[i];
				matrix.topLeftCorner = tileInfo.getOrigin();
				matrix.tileWidth = tileInfo.getTileWidth();
				matrix.tileHeight = tileInfo.getTileHeight();
				int tiles = 1;
				if (resolutions != null && resolutions[i] > 0 && resolutions[0] > 0)
					tiles = (int) Math.ceil(resolutions[0] / resolutions[i] - 1e-9);
				matrix.matrixWidth = tiles;
				matrix.matrixHeight = tiles;
				set.tileMatrices.add(matrix);
			}
			tileMatrixSets.add(set);
		}
		layer.tileMatrixSetLinks.add(new WMTSTileMatrixSetLink(matrixSetId));
		layerInfos.add(layer);
	}

	/**
	 * Fetches and reads the capabilities. In KVP mode they come from the URL with
	 * SERVICE=WMTS&REQUEST=GetCapabilities&VERSION=1.0.0; in REST mode from the document the URL
	 * names, or "<url>/1.0.0/WMTSCapabilities.xml".
	 */
	public static WMTSServiceInfo fetch(String url, UserCredentials credentials,
			WMTSServiceMode mode) throws IOException, ParserConfigurationException, SAXException {
		String requestUrl = url;
		Map<String, String> params = new HashMap<String, String>();
		if (mode == WMTSServiceMode.KVP) {
			int query = url.indexOf('?');
			if (query >= 0) {
				requestUrl = url.substring(0, query);
				for (String pair : url.substring(query + 1).split("&")) {
					if (pair.length() == 0)
						continue;
					int eq = pair.indexOf('=');
					params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair
							.substring(eq + 1));
				}
			}
			params.put("SERVICE", "WMTS");
			params.put("REQUEST", "GetCapabilities");
			params.put("VERSION", "1.0.0");
		} else if (!url.toLowerCase().endsWith(".xml")) {
			requestUrl = (url.endsWith("/") ? url.substring(0, url.length() - 1) : url)
					+ "/1.0.0/WMTSCapabilities.xml";
		}
		InputStream in = HttpServiceUtils.executeRequest(requestUrl, params, AuthContext.create(
				url, credentials));
		if (in == null)
			throw new EsriServiceException("No capabilities from " + requestUrl);
		WMTSServiceInfo info = new WMTSServiceInfo(url);
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities",
						false);
			} catch (SAXException e) {
				// the parser does not know these features; keep its defaults
			}
			reader.setContentHandler(new WMTSCapabilitiesParser(info));
			reader.parse(new InputSource(in));
		} finally {
			in.close();
		}
		return info;
	}

	/**
	 * The URL tiles are requested from: the GetTile KVP address the capabilities give, else
	 * the URL the service was read from.
	 */
	public String getServiceUrl() {
		if (kvpUrl != null && kvpUrl.length() > 0) {
			int query = kvpUrl.indexOf('?');
			return query >= 0 ? kvpUrl.substring(0, query) : kvpUrl;
		}
		return serviceUrl;
	}

	public String getTitle() {
		return title;
	}

	public List<WMTSLayerInfo> getLayerInfos() {
		return layerInfos;
	}

	/**
	 * The layer with this identifier, or null.
	 */
	public WMTSLayerInfo getLayerInfo(String identifier) {
		for (WMTSLayerInfo layer : layerInfos) {
			if (layer.identifier != null && layer.identifier.equals(identifier))
				return layer;
		}
		return null;
	}

	/**
	 * The tile matrix set with this identifier, or null.
	 */
	public WMTSTileMatrixSet getTileMatrixSet(String identifier) {
		for (WMTSTileMatrixSet set : tileMatrixSets) {
			if (set.identifier != null && set.identifier.equals(identifier))
				return set;
		}
		return null;
	}
}

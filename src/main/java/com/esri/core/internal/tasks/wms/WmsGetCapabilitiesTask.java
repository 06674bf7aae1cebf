/*
 * Requests a WMS capabilities document and parses it into a WmsCapabilities model. The constructor
 * moves any query string of the service URL into extra parameters, then rejects a null or invalid
 * request. fetchCapabilities merges those parameters, opens the HTTP stream and runs a SAX reader
 * with external entity and DTD loading turned off. The reader hands its events to a new
 * CapabilitiesParser.
 */
package com.esri.core.internal.tasks.wms;

import com.esri.core.internal.io.handler.HttpServiceUtils;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WmsGetCapabilitiesTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	private String baseUrl = null;
	private Map extraParams = null;

	public WmsGetCapabilitiesTask(GetCapabilitiesRequest request,
			String serviceURL, UserCredentials credentials) {
		this(request, serviceURL, credentials, null);
	}

	public WmsGetCapabilitiesTask(GetCapabilitiesRequest request,
			String serviceURL, UserCredentials credentials,
			TaskListener taskListener) {
		super(request, serviceURL, credentials, taskListener);

		// With more than one '?' the split gives over two parts, so only the base URL is kept and
		// no extra parameters are set.
		if (this.serviceURL.contains("?")) {
			String[] urlParts = this.serviceURL.split("\\?"); 
					
			baseUrl = urlParts[0];
			if (urlParts.length == 2) {
				String[] params = urlParts[1].split("&");
				extraParams = new HashMap<String, String>();
				for (int i = 0; i < params.length; i++) {
					// A pair without '=' maps its key to an empty string; for example, a=1&b gives
					// a mapped to 1 and b mapped to an empty string.
					String[] param = params[i].split("=");
					extraParams.put(param[0], param.length == 1 ? "" : param[1]);
				}
			}
		}

		if (request == null) {
			throw new EsriServiceException(
					"The WMS get capabilities task requires input parameters");
		}

		if (!request.validate()) {
			throw new EsriServiceException(
					"At least one parameter is missing or incorrect. The parameter might be version number, "
							+ "layer names, spatial reference, bounds, width or height. ");
		}

	}

	public WmsCapabilities fetchCapabilities() throws IOException,
			ParserConfigurationException, SAXException {
		WmsCapabilities result;

		Map sendParams = actionInput.generateRequestParams();
		
		// putAll lets URL parameters override generated ones with the same key.
		if (extraParams != null)
			sendParams.putAll(extraParams);
		
		InputStream is = HttpServiceUtils.executeRequest(baseUrl != null ? baseUrl
				: serviceURL, sendParams, getServiceCredentials());
		SAXParserFactory s = SAXParserFactory.newInstance();
		SAXParser p = s.newSAXParser();
		XMLReader reader = p.getXMLReader();
		// The document comes from a remote server, so external entities are not resolved
		disableFeature(reader, "http://xml.org/sax/features/external-general-entities");
		disableFeature(reader, "http://xml.org/sax/features/external-parameter-entities");
		// A parser that lacks this feature keeps its default through disableFeature.
		disableFeature(reader, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
		CapabilitiesParser parser = new CapabilitiesParser();
		reader.setContentHandler(parser);
		InputSource e = new InputSource();
		InputStreamReader r = null;
		try {
			// Because a character stream is supplied, the bytes are decoded as UTF-8 whatever
			// encoding the XML declares.
			r = new InputStreamReader(is, "UTF-8");
			e.setCharacterStream(r);
			reader.parse(e);
		} finally {
			if (r != null) {
				// Closing the reader also closes the underlying stream, whether parsing finished
				// or threw.
				r.close();
			}
		}
		// The model is complete only after endDocument has set the bounding box and resolved the
		// layers.
		result = parser.getCapabilities();

		return result;

	}

	/**
	 * SAXException covers both the unrecognized and the unsupported cases of setFeature.
	 */
	private static void disableFeature(XMLReader reader, String feature) {
		try {
			reader.setFeature(feature, false);
		} catch (SAXException ex) {
			// The parser does not know this feature; keep its default
		}
	}

	@Override
	public Object execute() throws IOException, ParserConfigurationException,
			SAXException {
		return fetchCapabilities();
	}

}

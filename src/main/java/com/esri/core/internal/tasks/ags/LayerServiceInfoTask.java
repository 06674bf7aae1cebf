package com.esri.core.internal.tasks.ags;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads the description of one layer or table from its resource ("<service url>/<layer id>").
 */
public class LayerServiceInfoTask extends ServiceTask {
	private static final long serialVersionUID = 1L;

	public LayerServiceInfoTask(String url, UserCredentials credentials) {
		this(new LayerInfoParameters(), url, credentials, null);
	}

	public LayerServiceInfoTask(LayerInfoParameters parameters, String url,
			UserCredentials credentials) {
		this(parameters, url, credentials, null);
	}

	public LayerServiceInfoTask(LayerInfoParameters parameters, String url,
			UserCredentials credentials, TaskListener listener) {
		super(parameters == null ? new LayerInfoParameters() : parameters, url, credentials,
				listener);
	}

	/**
	 * Fetches and reads the layer JSON. Throws EsriServiceException when the response is not a
	 * JSON object.
	 */
	@Override
	public LayerServiceInfo execute() throws IOException {
		JsonParser parser = JsonRequestHandler.getJsonParser(serviceURL,
				actionInput.generateRequestParams(), getServiceCredentials());
		LayerServiceInfo info;
		try {
			info = LayerServiceInfo.fromJson(parser);
		} finally {
			parser.close();
		}
		if (info == null)
			throw new EsriServiceException("Unable to parse the layer info response.");
		info.setURL(serviceURL);
		if (info.getCapabilities() == null
				&& ((LayerInfoParameters) actionInput).isReturnCapabilities())
			info.setCapabilities(fetchServiceCapabilities());
		return info;
	}

	/**
	 * The "capabilities" text of the service the layer belongs to (the URL without its last
	 * segment), or null when it names none.
	 */
	private String fetchServiceCapabilities() throws IOException {
		int slash = serviceURL.lastIndexOf('/');
		if (slash <= 0)
			return null;
		String serviceUrl = serviceURL.substring(0, slash);
		JsonParser parser = JsonRequestHandler.getJsonParser(serviceUrl,
				actionInput.generateRequestParams(), getServiceCredentials());
		String capabilities = null;
		try {
			if (JsonUtils.isStartObject(parser)) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String name = parser.getCurrentName();
					parser.nextToken();
					if ("capabilities".equals(name))
						capabilities = parser.getText();
					else
						parser.skipChildren();
				}
			}
		} finally {
			parser.close();
		}
		return capabilities;
	}
}

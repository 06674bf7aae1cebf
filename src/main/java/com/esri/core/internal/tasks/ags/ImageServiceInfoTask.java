/*
 * Fetches an image service's JSON and turns it into an ImageServiceInfo. execute requests the
 * service URL with only f=json and hands the parser to ImageServiceInfo.fromJson.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.value.ImageServiceInfo;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

/**
 * Reads the description of an image service from its resource.
 */
public class ImageServiceInfoTask extends ServiceTask {
	private static final long serialVersionUID = 1L;

	public ImageServiceInfoTask(String url, UserCredentials credentials) {
		// This constructor takes no listener, so the task is built without one.
		super(new JsonInput(), url, credentials);
	}

	/**
	 * Throws EsriServiceException when the response is not a JSON object.
	 */
	@Override
	public ImageServiceInfo execute() throws IOException {
		JsonParser parser = JsonRequestHandler.getJsonParser(serviceURL,
				actionInput.generateRequestParams(), getServiceCredentials());
		ImageServiceInfo info;
		try {
			// fromJson returns null for a reply it cannot read; that null is turned into an
			// exception below.
			info = ImageServiceInfo.fromJson(parser);
		} finally {
			// Closed before the null check, so the parser is released whether parsing succeeded or
			// not.
			parser.close();
		}
		if (info == null)
			throw new EsriServiceException("Unable to parse the image service info response.");
		return info;
	}
}

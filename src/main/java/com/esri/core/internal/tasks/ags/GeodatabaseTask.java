/*
 * Downloads one feature service layer as a local SQLite file in two requests. First, a synchronous
 * createReplica call on the parent service returns JSON naming the file's URL or an error. Then
 * that URL is streamed into a new temporary file. execute returns the absolute path of that file.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.BinaryRequestHandler;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Fetches one layer of a feature service as a database file: the task's URL names the layer
 * ("<service url>/<layer id>"); the service's createReplica operation makes an SQLite copy of
 * it, which is downloaded into a temporary file.
 */
public class GeodatabaseTask extends ServiceTask {
	private static final long serialVersionUID = 1L;

	public GeodatabaseTask(GeodatabaseInput input, String url, UserCredentials credentials,
			TaskListener listener) {
		super(input, url, credentials, listener);
	}

	/**
	 * The path of the downloaded file (the database, possibly zipped). Throws
	 * EsriServiceException when the URL names no layer, the service reports an error, or it
	 * gives no file.
	 */
	public String fetchGeodatabase() throws IOException {
		// Splits at the last slash: ".../FeatureServer/3" gives the service ".../FeatureServer"
		// and the layer "3". A URL with no slash, or with one only at its start, is rejected.
		int slash = serviceURL.lastIndexOf('/');
		if (slash <= 0)
			throw new EsriServiceException("Not a layer URL: " + serviceURL);
		String featureServiceUrl = serviceURL.substring(0, slash);
		String layerId = serviceURL.substring(slash + 1);

		// The fixed parameters from GeodatabaseInput plus the layer; for layer 3 these are
		// layers=3 and replicaName=layer3.
		Map params = actionInput.generateRequestParams();
		params.put("layers", layerId);
		params.put("replicaName", "layer" + layerId);
		JsonParser parser = JsonRequestHandler.postJsonParser(featureServiceUrl
				+ "/createReplica", params, getServiceCredentials());
		String fileUrl = null;
		String error = null;
		try {
			if (!JsonUtils.isStartObject(parser))
				throw new EsriServiceException("Unable to parse the createReplica response.");
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				parser.nextToken();
				// Either field name is accepted for the file's address; if both appear, the later
				// one wins.
				if ("responseUrl".equals(name) || "URL".equals(name)) {
					fileUrl = parser.getText();
				} else if ("error".equals(name)
						&& parser.getCurrentToken() == JsonToken.START_OBJECT) {
					// Only the message of an error object is kept; it becomes the exception text
					// when no file URL came back.
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						String field = parser.getCurrentName();
						parser.nextToken();
						if ("message".equals(field))
							error = parser.getText();
						else
							parser.skipChildren();
					}
				} else {
					parser.skipChildren();
				}
			}
		} finally {
			parser.close();
		}
		// An empty URL counts as missing, as does a reply that gave neither field.
		if (fileUrl == null || fileUrl.length() == 0)
			throw new EsriServiceException(error != null ? error
					: "The service returned no replica for " + serviceURL);

		InputStream in = BinaryRequestHandler.openStream(fileUrl, new HashMap(),
				getServiceCredentials());
		if (in == null)
			throw new EsriServiceException("No response from " + fileUrl);
		File file;
		OutputStream out;
		try {
			// If the temporary file cannot be created or opened, the download stream is closed
			// before the error is rethrown, because the later finally does not cover this step.
			file = File.createTempFile("FeatureServiceLayer", ".geodatabase");
			out = new FileOutputStream(file);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		try {
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
		} catch (IOException e) {
			// The partly written file is deleted, so a failed download leaves no truncated
			// database behind.
			file.delete();
			throw e;
		} finally {
			// Both streams are closed whether the copy succeeded or failed.
			out.close();
			in.close();
		}
		return file.getAbsolutePath();
	}

	@Override
	public String execute() throws IOException {
		return fetchGeodatabase();
	}
}

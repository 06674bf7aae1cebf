/*
 * Sends one GET with f=json to a job's status URL, using credentials bound to that same URL. It
 * parses the answer into a GeodatabaseStatusInfo, tagged with the job id that
 * GenerateGeodatabaseRequest.jobIdFromStatusUrl takes from the URL. Each execute() call is a
 * single request.
 */
package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GeodatabaseStatusInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParser;

/**
 * Reads the status of a replica job from its status URL (".../jobs/<jobId>").
 */
public class GeodatabaseStatusRequest {

	private final String _statusUrl;
	private final UserCredentials _credentials;

	public GeodatabaseStatusRequest(String statusUrl, UserCredentials credentials) {
		_statusUrl = statusUrl;
		_credentials = credentials;
	}

	/**
	 * The job's status; the status URL is kept on it when the answer names none.
	 */
	@SneakyThrows
	public GeodatabaseStatusInfo execute() {
		Map params = new LinkedHashMap();
		params.put("f", "json");
		// Checked exceptions from the request pass through @SneakyThrows, although execute()
		// declares none.
		JsonParser parser = JsonRequestHandler.getJsonParser(_statusUrl, params,
				AuthContext.create(_statusUrl, _credentials));
		try {
			GeodatabaseStatusInfo info = GeodatabaseStatusInfo.fromJson(parser,
					GenerateGeodatabaseRequest.jobIdFromStatusUrl(_statusUrl));
			if (info == null) {
				// A null parse result becomes an exception that names the URL, so execute() never
				// returns null.
				throw new EsriServiceException("Unable to parse the replica job status at " + _statusUrl + ".");
			}
			if (info.getUpdateUrl() == null) {
				// When the answer names no update URL, the status URL is stored instead, so the
				// returned info always carries one.
				info.setUpdateUrl(_statusUrl);
			}
			return info;
		} finally {
			parser.close();
		}
	}
}

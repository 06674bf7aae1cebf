/*
 * Fetches a registration job's result URL with f=json and reads the answer as a JSON tree. It
 * fills in a status and the result URL when the answer lacks them, then replays the edited tree
 * through GeodatabaseStatusInfo.fromJson. Checked exceptions escape through @SneakyThrows,
 * although execute() declares none.
 */
package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GeodatabaseStatusInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Reads the result of a finished registration job: the replica the server made for the
 * geodatabase (its "replicaID" and "replicaName"). The job having ended, the result counts as
 * completed unless it says otherwise.
 */
public class RegistrationResultTask {

	private final String _resultUrl;
	private final UserCredentials _credentials;

	public RegistrationResultTask(String resultUrl, UserCredentials credentials) {
		_resultUrl = resultUrl;
		_credentials = credentials;
	}

	@SneakyThrows
	public GeodatabaseStatusInfo execute() {
		if (_resultUrl == null) {
			throw new EsriServiceException("The registration job gave no result URL.");
		}
		Map params = new LinkedHashMap();
		params.put("f", "json");
		JsonParser parser = JsonRequestHandler.getJsonParser(_resultUrl, params,
				AuthContext.create(_resultUrl, _credentials));
		JsonNode node;
		try {
			// A response that does not start with an object gives null. That case is rejected only
			// after the parser has been closed.
			node = JsonUtils.isStartObject(parser) ? JsonUtils.readTree(parser) : null;
		} finally {
			parser.close();
		}
		if (node == null || !node.isObject()) {
			throw new EsriServiceException("Unable to parse the registration result at " + _resultUrl + ".");
		}
		ObjectNode result = (ObjectNode) node;
		// A status is added only when both status and error are missing, so an error answer is
		// never marked COMPLETED.
		if (!result.has("status") && !result.has("error")) {
			result.put("status", GeodatabaseStatusInfo.Status.COMPLETED.getValue());
		}
		if (!result.has("resultUrl")) {
			// An existing resultUrl is kept; otherwise the URL that was read is recorded on the
			// result.
			result.put("resultUrl", _resultUrl);
		}
		JsonParser resultParser = result.traverse();
		// A parser from traverse() starts before the first token. This step moves it onto the
		// opening brace of the object before fromJson reads it.
		resultParser.nextToken();
		return GeodatabaseStatusInfo.fromJson(resultParser);
	}
}

/*
 * Sends the applyEdits parameters to serviceURL + "/applyEdits" and reads the JSON reply into
 * three arrays of FeatureEditResult. Slot 0 holds the add results, slot 1 the delete results and
 * slot 2 the update results. A slot stays null when the reply lacks that key or its value is not
 * an array. execute simply delegates here, so a run through a listener produces the same
 * two-dimensional array.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ApplyEditsTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public ApplyEditsTask(ApplyEditsInput actionInput, String serviceURL,
			UserCredentials credentials) {
		super(actionInput, serviceURL, credentials);
	}

	public ApplyEditsTask(ApplyEditsInput actionInput, String serviceURL,
			UserCredentials credentials, TaskListener listener) {
		super(actionInput, serviceURL, credentials, listener);
	}

	public ApplyEditsTask(ApplyEditsInput actionInput, String serviceURL,
			UserCredentials credentials, CallbackListener callback) {
		super(actionInput, serviceURL, credentials, new CallbackTaskListener(callback));
	}

	public FeatureEditResult[][] applyEdits() throws IOException {
		JsonParser jsonParser = JsonRequestHandler.getJsonParser(serviceURL+"/applyEdits",
				actionInput.generateRequestParams(),
				false, getServiceCredentials());
		// The outer array has fixed positions, and each inner array is filled only when its key is
		// found.
		FeatureEditResult[][] results = new FeatureEditResult[3][];
		// This one list is reused for all three keys. It is cleared before each array and copied
		// out with toArray, so the earlier slots keep their contents.
		ArrayList<FeatureEditResult> editResultList = new ArrayList<FeatureEditResult>();

		try {
		if (JsonUtils.isStartObject(jsonParser)) {
			// Each pass reads a field name and then moves to its value with nextToken before the
			// value is examined.
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jsonParser.getCurrentName();
				jsonParser.nextToken();
				if ("addResults".equals(fieldName)) {
					if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
						editResultList.clear();
						// Each element is parsed by FeatureEditResult.fromJson, which starts at
						// the current token.
						while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
							FeatureEditResult featureEditResult = FeatureEditResult
									.fromJson(jsonParser);
							editResultList.add(featureEditResult);
						}
						results[0] = editResultList
								.toArray(new FeatureEditResult[0]);
					}
				} else if ("deleteResults".equals(fieldName)) {
					if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
						editResultList.clear();
						while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
							FeatureEditResult featureEditResult = FeatureEditResult
									.fromJson(jsonParser);
							editResultList.add(featureEditResult);
						}
						results[1] = editResultList
								.toArray(new FeatureEditResult[0]);
					}
				} else if ("updateResults".equals(fieldName)) {
					if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
						editResultList.clear();
						while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
							FeatureEditResult featureEditResult = FeatureEditResult
									.fromJson(jsonParser);
							editResultList.add(featureEditResult);
						}
						results[2] = editResultList
								.toArray(new FeatureEditResult[0]);
					}
				} else {
					// Unknown fields, including nested objects or arrays, are skipped whole so
					// that the loop stays on the top-level fields.
					jsonParser.skipChildren();
				}
			}
		} else
			throw new EsriServiceException(
					"Unable to parse the editing result response.");
		} finally {
			// The parser is closed on every path, including when parsing throws.
			jsonParser.close();
		}

		return results;
	}

	@Override
	public Object execute() throws IOException {
		return applyEdits();
	}
}

/*
 * Deletes attachments from a feature of a feature service layer. deleteAttachment sends the
 * attachment ids from AttachmentsInput, as f=json plus a comma-separated attachmentIds list, to
 * the feature's deleteAttachments operation. It then reads one FeatureEditResult per entry from
 * the JSON reply. execute returns that list, which a task built with a CallbackListener passes to
 * it.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class DeleteAttachmentTask extends ServiceTask {
	private static final long serialVersionUID = 1L;

	public DeleteAttachmentTask(AttachmentsInput actionInput, String serviceURL,
			UserCredentials credentials) {
		super(actionInput, serviceURL, credentials);
	}

	public DeleteAttachmentTask(AttachmentsInput actionInput, String serviceURL,
			UserCredentials credentials, CallbackListener callback) {
		super(actionInput, serviceURL, credentials, new CallbackTaskListener(callback));
	}

	/**
	 * Posts the attachment ids to "<serviceURL>/<objectId>/deleteAttachments" and returns one
	 * result per id from "deleteAttachmentResults" (empty when the response has none). Throws
	 * EsriServiceException when the response is not a JSON object.
	 */
	public List<FeatureEditResult> deleteAttachment() throws IOException {
		String url = new StringBuilder(serviceURL).append('/')
				.append(((AttachmentsInput) actionInput).getObjectId())
				.append("/deleteAttachments").toString();
		// The parameters come from AttachmentsInput.generateRequestParams; for example, ids {3, 7}
		// give attachmentIds=3,7.
		JsonParser jsonParser = JsonRequestHandler.getJsonParser(url,
				actionInput.generateRequestParams(), false, getServiceCredentials());
		List<FeatureEditResult> results = new ArrayList<FeatureEditResult>();
		try {
		if (!JsonUtils.isStartObject(jsonParser))
			throw new EsriServiceException(
					"Unable to parse the delete attachments result response.");
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jsonParser.getCurrentName();
			jsonParser.nextToken();
			// A deleteAttachmentResults value that is not an array is skipped like any other
			// field.
			if ("deleteAttachmentResults".equals(fieldName)
					&& jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
				// Clearing first means that if the field appears twice, only the last array is
				// kept.
				results.clear();
				while (jsonParser.nextToken() != JsonToken.END_ARRAY)
					results.add(FeatureEditResult.fromJson(jsonParser));
			} else {
				jsonParser.skipChildren();
			}
		}
		} finally {
			// The parser is closed on every path, including when the reply is not an object or an
			// entry fails to parse.
			jsonParser.close();
		}
		return results;
	}

	@Override
	public Object execute() throws IOException {
		return deleteAttachment();
	}
}

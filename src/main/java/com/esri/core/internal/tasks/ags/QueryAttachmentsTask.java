/*
 * Fetches the attachment list of one feature from serviceURL/{objectId}/attachments and parses the
 * attachmentInfos array of the JSON reply into AttachmentInfo objects. execute delegates here, so
 * the constructors differ only in how the result is reported: directly, through a TaskListener, or
 * through a wrapped CallbackListener.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.AttachmentInfo;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class QueryAttachmentsTask extends ServiceTask {
	
	private static final long serialVersionUID = 1L;

	public QueryAttachmentsTask(AttachmentsInput actionInput,
			String serviceURL, UserCredentials credentials) {
		super(actionInput, serviceURL, credentials);
	}

	public QueryAttachmentsTask(AttachmentsInput actionInput,
			String serviceURL, UserCredentials credentials,
			TaskListener listener) {
		super(actionInput, serviceURL, credentials, listener);
	}

	public QueryAttachmentsTask(AttachmentsInput actionInput, String serviceURL,
			UserCredentials credentials, CallbackListener callback) {
		super(actionInput, serviceURL, credentials, new CallbackTaskListener(callback));
	}
	
	public AttachmentInfo[] queryAttachments() throws IOException {
		// For example, object id 42 gives serviceURL + "/42/attachments", the same URL that
		// DownloadAttachmentTask opens.
		String queryURL = new StringBuilder(serviceURL).append('/').append(
				((AttachmentsInput) actionInput).getObjectId()).append("/attachments")
				.toString();

		JsonParser jsonParser = JsonRequestHandler.getJsonParser(queryURL,
				actionInput.generateRequestParams(),
				getServiceCredentials());
		// If the reply has no attachmentInfos key, this list stays empty and an empty array is
		// returned, not null.
		ArrayList<AttachmentInfo> attachmentList = new ArrayList<AttachmentInfo>();
		try {
		
		if (JsonUtils.isStartObject(jsonParser)) {
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jsonParser.getCurrentName();
				// The parser moves from the field name to its value before the value's type is
				// checked.
				jsonParser.nextToken();
				if ("attachmentInfos".equals(fieldName)) {
					if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
						// The list is cleared first, so if the key appears more than once only the
						// last array is kept.
						attachmentList.clear();
						while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
							// Each entry is parsed by AttachmentInfo.fromJson, starting at the
							// current token.
							AttachmentInfo info = AttachmentInfo.fromJson(jsonParser);
							attachmentList.add(info);
						}

					}
				}

				else {
					// Other fields, including nested values, are skipped so the loop stays on the
					// top level.
					jsonParser.skipChildren();
				}
			}
		}
		else {
			// A reply that is not a JSON object raises an error, and the finally block still
			// closes the parser.
			throw new EsriServiceException("Unable to parse the result response.");
		}
		} finally {
			jsonParser.close();
		}

		return attachmentList.toArray(new AttachmentInfo[0]);		
	}
	
	@Override
	public Object execute() throws IOException {
		return queryAttachments();
	}

}

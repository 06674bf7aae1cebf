/*
 * Uploads new content for an existing attachment as a multipart entity named "attachment" to
 * serviceURL/{objectId}/updateAttachment. attachmentId and an optional gdbVersion go along as form
 * parameters. The task then reads updateAttachmentResult from the JSON reply into one
 * FeatureEditResult, and execute returns that result.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.UploadEntity;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

import java.io.IOException;
import java.util.HashMap;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class UpdateAttachmentTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public UpdateAttachmentTask(UpdateAttachmentInput actionInput,
			String serviceURL, UserCredentials credentials) {
		super(actionInput, serviceURL, credentials);
	}

	public UpdateAttachmentTask(UpdateAttachmentInput actionInput,
			String serviceURL, UserCredentials credentials,
			TaskListener listener) {
		super(actionInput, serviceURL, credentials, listener);
	}
	
	public FeatureEditResult updateAttachment() throws IOException {
		UpdateAttachmentInput updateInput = (UpdateAttachmentInput) this.actionInput;
		// For example, object id 7 gives serviceURL + "/7/updateAttachment".
		StringBuilder builder = new StringBuilder(serviceURL)
		.append('/').append(updateInput.getObjectId())
		.append("/updateAttachment");
	
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		// The id is stored as a boxed long in an Object map, because UploadEntity takes mixed
		// value types.
		parameters.put("attachmentId", updateInput.getAttachmentId());

		// gdbVersion is sent only when it is non-null; an empty string would still be sent.
		if (updateInput.getGdbVersion() != null) {
			parameters.put("gdbVersion", updateInput.getGdbVersion());
		}
		UploadEntity entity = null;
		// A non-null File takes priority, and the stream and content type are used only when there
		// is no file.
		if (updateInput.getFile() != null)
			entity = new UploadEntity(
					updateInput.getFile(), "attachment",
					updateInput.getFileName(), parameters);
		else
			entity = new UploadEntity(
					updateInput.getInputStream(),
					updateInput.getContentType(), "attachment",
					updateInput.getFileName(), parameters);

		JsonParser jsonParser = JsonRequestHandler.postEntity(builder
				.toString(), entity, 1,
				getServiceCredentials());
		// If the reply lacks updateAttachmentResult, null is returned rather than an exception
		// being thrown.
		FeatureEditResult result = null;
		try {
		if (JsonUtils.isStartObject(jsonParser)) {// token is START_OBJECT("{")
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jsonParser.getCurrentName();
				jsonParser.nextToken();
				if ("updateAttachmentResult".equals(fieldName)) {
					result = FeatureEditResult.fromJson(jsonParser);
				} else {
					// Other top-level fields are skipped with their children so the loop does not
					// enter nested values.
					jsonParser.skipChildren();
				}
			}
		} else
			throw new EsriServiceException(
					"Unable to parse the Update Attachement result response.");
		} finally {
			jsonParser.close();
		}
		return result;
	}
	
	@Override
	public Object execute() throws IOException {
		return updateAttachment();
	}

}

/*
 * Adds one attachment to a feature of a feature service layer. The AttachmentsInput supplies the
 * object id and the content. addAttachment builds a multipart upload from it, posts the upload and
 * reads the edit result from the JSON reply. execute runs the same upload, so a task built with a
 * CallbackListener passes the FeatureEditResult to it.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.UploadEntity;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class AddAttachmentTask extends ServiceTask {
	private static final long serialVersionUID = 1L;

	public AddAttachmentTask(AttachmentsInput actionInput, String serviceURL,
			UserCredentials credentials) {
		super(actionInput, serviceURL, credentials);
	}

	public AddAttachmentTask(AttachmentsInput actionInput, String serviceURL,
			UserCredentials credentials, CallbackListener callback) {
		super(actionInput, serviceURL, credentials, new CallbackTaskListener(callback));
	}

	/**
	 * Uploads the content as a multipart entity to "<serviceURL>/<objectId>/addAttachment" and
	 * returns the "addAttachmentResult", or null when the response has none. A file sent with a
	 * content type goes as a stream so that the type travels with it. Throws
	 * EsriServiceException when the response is not a JSON object.
	 */
	public FeatureEditResult addAttachment() throws IOException {
		AttachmentsInput input = (AttachmentsInput) actionInput;
		// Example: objectId 12 gives "<serviceURL>/12/addAttachment"; the default objectId of -1
		// is the value validate rejects.
		String url = new StringBuilder(serviceURL).append('/').append(input.getObjectId())
				.append("/addAttachment").toString();
		// The empty map is passed to the entity as its extra form fields, so the attachment part
		// is the only content sent.
		HashMap<String, Object> parameters = new HashMap<String, Object>();

		// Set only when this method opens the file itself, so only that stream is closed at the
		// end; a stream the caller supplied through setAttachment is left open.
		InputStream opened = null;
		UploadEntity entity;
		// A file without a content type is handed to the entity as a File.
		if (input.getFile() != null && input.getContentType() == null) {
			entity = new UploadEntity(input.getFile(), "attachment", input.getFileName(),
					parameters);
		} else {
			InputStream stream = input.getInputStream();
			// A file with a content type is opened here and sent as a stream under that type;
			// without a file, the caller's stream is used.
			if (input.getFile() != null) {
				opened = new FileInputStream(input.getFile());
				stream = opened;
			}
			entity = new UploadEntity(stream, input.getContentType(), "attachment",
					input.getFileName(), parameters);
		}

		FeatureEditResult result = null;
		JsonParser jsonParser = null;
		try {
			jsonParser = JsonRequestHandler.postEntity(url, entity, 1,
					getServiceCredentials());
			if (!JsonUtils.isStartObject(jsonParser))
				throw new EsriServiceException(
						"Unable to parse the add attachment result response.");
			// Walks the top-level fields, reading each value token after its name; values other
			// than addAttachmentResult are skipped whole, so nested objects do not break the loop.
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jsonParser.getCurrentName();
				jsonParser.nextToken();
				if ("addAttachmentResult".equals(fieldName))
					result = FeatureEditResult.fromJson(jsonParser);
				else
					jsonParser.skipChildren();
			}
			jsonParser.close();
		} finally {
			try {
				if (jsonParser != null)
					jsonParser.close();
			} finally {
				// The nested finally closes the opened file stream even when closing the parser
				// throws.
				if (opened != null)
					opened.close();
			}
		}
		// Still null when the reply had no addAttachmentResult field.
		return result;
	}

	@Override
	public FeatureEditResult execute() throws IOException {
		return addAttachment();
	}
}

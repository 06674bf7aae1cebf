package com.esri.core.internal.tasks.ags;

import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

/**
 * The attachment delete under the name the feature layer uses.
 */
public class DeleteAttachmentsTask extends DeleteAttachmentTask {
	private static final long serialVersionUID = 1L;

	public DeleteAttachmentsTask(AttachmentsInput actionInput, String serviceURL,
			UserCredentials credentials, CallbackListener callback) {
		super(actionInput, serviceURL, credentials, callback);
	}
}

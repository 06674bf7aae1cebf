/*
 * Opens a binary stream for the attachments of one feature at serviceURL/{objectId}/attachments,
 * using the parameters from AttachmentsInput. The stream is returned without being read or closed
 * here, so the caller must close it.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.BinaryRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;

public class DownloadAttachmentTask extends ServiceTask {
	
	private static final long serialVersionUID = 1L;

	public DownloadAttachmentTask(AttachmentsInput actionInput,
			String serviceURL, UserCredentials credentials) {
		super(actionInput, serviceURL, credentials);
	}

	public InputStream download() {
		// For example, serviceURL ".../FeatureServer/0" with object id 12 gives
		// ".../FeatureServer/0/12/attachments".
		String downloadURL = new StringBuilder(serviceURL).append('/').append(
				((AttachmentsInput) actionInput).getObjectId()).append("/attachments")
				.toString();
		return BinaryRequestHandler.openStream(downloadURL, actionInput.generateRequestParams(),
				getServiceCredentials());
	}
	
	@Override
	public Object execute() { 
		return download();
	}
}

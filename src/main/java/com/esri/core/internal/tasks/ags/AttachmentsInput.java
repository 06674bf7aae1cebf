package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.util.ArrayUtils;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The feature and attachments an attachment request is about: the feature's object id, the
 * attachment ids (delete), and the content to upload (add), from a file or a stream.
 */
public class AttachmentsInput extends ActionInput {
	private static final long serialVersionUID = 1L;

	long objectId = -1;
	long[] attachmentIds;
	File file;
	InputStream inputStream;
	String fileName;
	String contentType;

	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	public void setAttachmentIds(long[] attachmentIds) {
		this.attachmentIds = attachmentIds;
	}

	/**
	 * Content to upload from a file. A null name takes the file's own name.
	 */
	public void setFile(File file, String fileName) {
		this.file = file;
		this.inputStream = null;
		this.fileName = fileName != null ? fileName : (file != null ? file.getName() : null);
	}

	/**
	 * Content to upload from a stream, with the name and content type it is sent under.
	 */
	public void setAttachment(InputStream inputStream, String fileName, String contentType) {
		this.inputStream = inputStream;
		this.file = null;
		this.fileName = fileName;
		this.contentType = contentType;
	}

	public File getFile() {
		return file;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public String getFileName() {
		return fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * f=json and the attachment ids as a comma separated list when set.
	 */
	@Override
	public Map generateRequestParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		if (attachmentIds != null)
			params.put("attachmentIds", ArrayUtils.join(attachmentIds, ","));
		return params;
	}

	/**
	 * Every request names a feature.
	 */
	@Override
	public boolean validate() {
		return objectId >= 0;
	}
}

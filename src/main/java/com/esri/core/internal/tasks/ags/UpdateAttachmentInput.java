/*
 * Holds what is needed to replace one attachment: the object id, the attachment id, a file name,
 * an optional geodatabase version, and the content as either a File or an InputStream with a
 * content type. generateRequestParams returns null, and UpdateAttachmentTask builds its upload
 * from the getters instead.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.ActionInput;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

public class UpdateAttachmentInput extends ActionInput {
	private static final long serialVersionUID = 1L;

	/**
	 * In this form inputStream and contentType stay null, and the task uploads the file.
	 */
	public UpdateAttachmentInput(long objectId, long attachmentId, File file, String fileName){
		this(objectId, attachmentId, fileName);
		this.file = file;
	}
	
	/**
	 * In this form file stays null, so the task takes the stream branch and uses this content
	 * type.
	 */
	public UpdateAttachmentInput(long objectId, long attachmentId, InputStream inputStream, String contentType, String fileName){
		this(objectId, attachmentId, fileName);
		this.inputStream = inputStream;
		this.contentType = contentType;
	}

	/**
	 * Both public constructors pass through here first and then set their own content source.
	 */
	private UpdateAttachmentInput(long objectId, long attachmentId, String fileName){
		this.objectId = objectId;
		this.attachmentId = attachmentId;
		this.fileName = fileName;
	}
	
	long objectId;
	public long getObjectId() {
		return objectId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	long attachmentId;
	public long getAttachmentId() {
		return attachmentId;
	}

	String gdbVersion;
	public void setGdbVersion(String gdbVersion) {
		this.gdbVersion = gdbVersion;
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
	public String getGdbVersion() {
		return gdbVersion;
	}

	File file;
	InputStream inputStream;
	String fileName;
	String contentType;

	@Override
	public Map generateRequestParams() {
		// Returns null because UpdateAttachmentTask reads the fields directly into its upload
		// parameters.
		return null;
	}

	@Override
	public boolean validate() {
		return true;
	}
}

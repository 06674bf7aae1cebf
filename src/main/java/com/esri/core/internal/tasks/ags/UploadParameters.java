package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.ActionInput;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A file to upload to a service's "uploads/upload" operation, with its content type.
 */
public class UploadParameters extends ActionInput {
	private static final long serialVersionUID = 1L;

	private final File file;
	private final String contentType;

	public UploadParameters(File file, String contentType) {
		this.file = file;
		this.contentType = contentType;
	}

	public File getFile() {
		return file;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * The form fields sent beside the file: f=json.
	 */
	@Override
	public Map generateRequestParams() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("f", "json");
		return params;
	}

	@Override
	public boolean validate() {
		return file != null && file.isFile();
	}
}

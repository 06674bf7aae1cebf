package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The steps of one sync already done, kept in a JSON file so an interrupted sync resumes where it
 * stopped: the client delta made (its path), the delta uploaded (the upload id), the sync job
 * submitted (its job id) or failed, and the upload acknowledged. Each step is written at once.
 */
class SyncProcessRecoveryInfo {

	private static final String CLIENT_DELTA_PATH_FIELD = "clientDeltaPath";
	private static final String CREATED_CLIENT_DELTA_FIELD = "createdClientDelta";
	private static final String UPLOAD_DONE_FIELD = "uploadClientDeltaDone";
	private static final String UPLOAD_ID_FIELD = "uploadId";
	private static final String SYNC_COMPLETE_FIELD = "syncComplete";
	private static final String SYNC_STATUS_URL_FIELD = "syncStatusUrl";
	private static final String SYNC_FAILED_FIELD = "syncFailed";
	private static final String ACKNOWLEDGED_UPLOAD_FIELD = "acknowledgedUpload";

	private final File _file;

	private boolean _createdClientDelta;
	private String _clientDeltaPath;
	private boolean _uploadClientDeltaDone;
	private String _uploadId;
	private boolean _syncComplete;
	private String _syncStatusUrl;
	private boolean _syncFailed;
	private boolean _acknowledgedUpload;

	/**
	 * Reads the record from the file when it exists; a new record starts with no step done.
	 */
	SyncProcessRecoveryInfo(File file) {
		_file = file;
		if (file.exists()) {
			read();
		}
	}

	private void read() {
		FileInputStream in = null;
		try {
			in = new FileInputStream(_file);
			JsonParser parser = JsonUtils.createParser(in);
			if (!JsonUtils.isStartObject(parser))
				return;
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				parser.nextToken();
				boolean isNull = parser.getCurrentToken() == JsonToken.VALUE_NULL;
				if (CREATED_CLIENT_DELTA_FIELD.equals(name)) {
					_createdClientDelta = parser.getBooleanValue();
				} else if (CLIENT_DELTA_PATH_FIELD.equals(name)) {
					_clientDeltaPath = isNull ? null : parser.getText();
				} else if (UPLOAD_DONE_FIELD.equals(name)) {
					_uploadClientDeltaDone = parser.getBooleanValue();
				} else if (UPLOAD_ID_FIELD.equals(name)) {
					_uploadId = isNull ? null : parser.getText();
				} else if (SYNC_COMPLETE_FIELD.equals(name)) {
					_syncComplete = parser.getBooleanValue();
				} else if (SYNC_STATUS_URL_FIELD.equals(name)) {
					_syncStatusUrl = isNull ? null : parser.getText();
				} else if (SYNC_FAILED_FIELD.equals(name)) {
					_syncFailed = parser.getBooleanValue();
				} else if (ACKNOWLEDGED_UPLOAD_FIELD.equals(name)) {
					_acknowledgedUpload = parser.getBooleanValue();
				} else {
					parser.skipChildren();
				}
			}
			parser.close();
		} catch (IOException e) {
			// An unreadable record counts as no step done.
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private synchronized void write() {
		File dir = _file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		PrintStream out = null;
		try {
			StringWriter writer = new StringWriter();
			JsonGenerator jg = JsonUtils.createGenerator(writer);
			jg.writeStartObject();
			jg.writeBooleanField(CREATED_CLIENT_DELTA_FIELD, _createdClientDelta);
			jg.writeStringField(CLIENT_DELTA_PATH_FIELD, _clientDeltaPath);
			jg.writeBooleanField(UPLOAD_DONE_FIELD, _uploadClientDeltaDone);
			jg.writeStringField(UPLOAD_ID_FIELD, _uploadId);
			jg.writeBooleanField(SYNC_COMPLETE_FIELD, _syncComplete);
			jg.writeStringField(SYNC_STATUS_URL_FIELD, _syncStatusUrl);
			jg.writeBooleanField(SYNC_FAILED_FIELD, _syncFailed);
			jg.writeBooleanField(ACKNOWLEDGED_UPLOAD_FIELD, _acknowledgedUpload);
			jg.writeEndObject();
			jg.close();
			out = new PrintStream(_file);
			out.print(writer.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	boolean createdClientDelta() {
		return _createdClientDelta;
	}

	String getClientDeltaPath() {
		return _clientDeltaPath;
	}

	void setCreatedClientDelta(String clientDeltaPath) {
		_createdClientDelta = true;
		_clientDeltaPath = clientDeltaPath;
		write();
	}

	boolean uploadClientDeltaDone() {
		return _uploadClientDeltaDone;
	}

	String getUploadId() {
		return _uploadId;
	}

	/**
	 * The upload is done; uploadId is null when there was nothing to upload.
	 */
	void setUploadClientDeltaDone(String uploadId) {
		_uploadClientDeltaDone = true;
		_uploadId = uploadId;
		write();
	}

	boolean syncComplete() {
		return _syncComplete;
	}

	/**
	 * The id of the submitted sync job, from which its status URL is rebuilt.
	 */
	String getSyncStatusUrl() {
		return _syncStatusUrl;
	}

	void setSyncComplete(String syncStatusUrl) {
		_syncComplete = true;
		_syncFailed = false;
		_syncStatusUrl = syncStatusUrl;
		write();
	}

	/**
	 * The sync job failed: the next run submits it again.
	 */
	void setSyncFailed() {
		_syncFailed = true;
		_syncComplete = false;
		write();
	}

	boolean acknowledgedUpload() {
		return _acknowledgedUpload;
	}

	void setAcknowledgedUpdload() {
		_acknowledgedUpload = true;
		write();
	}

	/**
	 * Removes the record's folder (this file and the geodatabase path beside it), and the shared
	 * sync folder once it is empty. Nothing is removed while the thread is interrupted.
	 */
	void cleanupRecoveryInfo() {
		if (Thread.currentThread().isInterrupted())
			return;
		File dir = _file.getParentFile();
		if (dir == null || !dir.exists()) {
			_file.delete();
			return;
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		dir.delete();
		File parent = dir.getParentFile();
		if (parent != null) {
			String[] left = parent.list();
			if (left != null && left.length == 0) {
				parent.delete();
			}
		}
	}
}

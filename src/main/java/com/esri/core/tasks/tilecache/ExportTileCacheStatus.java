package com.esri.core.tasks.tilecache;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Where a tile cache job stands: the job as the service last reported it, or, once the cache is
 * being fetched, the download's progress (file n of m, its name, kilobytes read of the total).
 */
public class ExportTileCacheStatus {

	private TileCacheJobResource _jobResource;
	private String _serviceUrl;

	private boolean _downloading;
	private long _fileIndex;
	private long _fileCount;
	private String _fileName;
	private long _totalKBytesRead;
	private long _totalKBytesSize;

	/**
	 * A job state of the map service at serviceUrl.
	 */
	public ExportTileCacheStatus(TileCacheJobResource jobResource, String serviceUrl) {
		_jobResource = jobResource;
		_serviceUrl = serviceUrl;
	}

	/**
	 * Download progress: file fileIndex of fileCount, named fileName; totalKBytesRead of
	 * totalKBytesSize kilobytes fetched so far.
	 */
	public ExportTileCacheStatus(TileCacheJobResource jobResource, long fileIndex, long fileCount, String fileName,
			long totalKBytesRead, long totalKBytesSize) {
		_jobResource = jobResource;
		_downloading = true;
		_fileIndex = fileIndex;
		_fileCount = fileCount;
		_fileName = fileName;
		_totalKBytesRead = totalKBytesRead;
		_totalKBytesSize = totalKBytesSize;
	}

	private ExportTileCacheStatus() {
	}

	public GPJobResource.JobStatus getStatus() {
		return _jobResource == null ? null : _jobResource.getJobStatus();
	}

	public GPJobResource getJobResource() {
		return _jobResource;
	}

	public TileCacheJobResource getTileCacheJobResource() {
		return _jobResource;
	}

	public String getServiceUrl() {
		return _serviceUrl;
	}

	/**
	 * Writes the service URL and the job (kept for resuming a job).
	 */
	public String toJson() throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator jg = JsonUtils.createGenerator(writer);
		jg.writeStartObject();
		if (_serviceUrl != null) {
			jg.writeStringField("serviceUrl", _serviceUrl);
		}
		if (_jobResource != null) {
			jg.writeFieldName("jobResource");
			jg.writeRawValue(_jobResource.toJson());
		}
		jg.writeEndObject();
		jg.close();
		return writer.toString();
	}

	/**
	 * Reads what toJson wrote; the parser sits on (or just before) the object.
	 */
	public static ExportTileCacheStatus fromJson(JsonParser parser) throws IOException {
		if (!JsonUtils.isStartObject(parser))
			return null;
		ExportTileCacheStatus status = new ExportTileCacheStatus();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("serviceUrl".equals(name)) {
				status._serviceUrl = parser.getText();
			} else if ("jobResource".equals(name)) {
				status._jobResource = TileCacheJobResource.fromJson(parser);
			} else {
				parser.skipChildren();
			}
		}
		return status;
	}

	@Override
	public String toString() {
		if (_downloading) {
			return "Downloading " + _fileName + " (" + _fileIndex + "/" + _fileCount + "): " + _totalKBytesRead
					+ " of " + _totalKBytesSize + " KB";
		}
		return "Job " + (_jobResource == null ? null : _jobResource.getJobID()) + ": " + getStatus();
	}
}

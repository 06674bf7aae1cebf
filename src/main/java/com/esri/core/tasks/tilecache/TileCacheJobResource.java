package com.esri.core.tasks.tilecache;

import com.esri.core.tasks.ags.geoprocessing.GPJobResource;
import com.esri.core.tasks.ags.geoprocessing.GPMessage;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

/**
 * The state of a tile cache export (or size estimate) job, as its service reports it.
 */
public class TileCacheJobResource extends GPJobResource {

	private static final long serialVersionUID = 1L;

	public TileCacheJobResource() {
	}

	public TileCacheJobResource(String jobId, JobStatus jobStatus, GPMessage[] messages) {
		super(jobId, jobStatus, messages);
	}

	/**
	 * Reads a job; the parser sits on (or just before) the object. Null when there is no object.
	 */
	public static TileCacheJobResource fromJson(JsonParser parser) throws IOException {
		TileCacheJobResource job = new TileCacheJobResource();
		return job.readJson(parser) ? job : null;
	}

	/**
	 * A failed copy of this job carrying the given error text.
	 */
	TileCacheJobResource failed(String error) {
		TileCacheJobResource failed = new TileCacheJobResource(getJobID(), JobStatus.FAILED, getMessages());
		failed.addMessage(new GPMessage("esriJobMessageTypeError", error));
		return failed;
	}
}

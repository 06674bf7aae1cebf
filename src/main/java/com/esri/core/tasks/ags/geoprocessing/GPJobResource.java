/*
 * Holds one geoprocessing job's id, status, messages and the per-parameter URLs of its results and
 * inputs. readJson fills these from the job JSON a field at a time, treating an "error" member as
 * a failed job. writeJson writes them back in the same shape. isComplete tells finished jobs from
 * running ones by status.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The state of a geoprocessing job as the service reports it: {"jobId", "jobStatus", "messages",
 * "results": {name: {"paramUrl"}}, "inputs": {name: {"paramUrl"}}}.
 */
public class GPJobResource implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _jobId;
	private JobStatus _jobStatus;
	/**
	 * Starts as an empty array, and the constructor keeps it when given null, so writeJson and
	 * addMessage can iterate without a null check.
	 */
	private GPMessage[] _messages = new GPMessage[0];
	/**
	 * Insertion order is kept, so writeJson reproduces the service's parameter order.
	 */
	private Map<String, String> _results = new LinkedHashMap<String, String>();
	private Map<String, String> _inputs = new LinkedHashMap<String, String>();

	public GPJobResource() {
	}

	public GPJobResource(String jobId, JobStatus jobStatus, GPMessage[] messages) {
		_jobId = jobId;
		_jobStatus = jobStatus;
		if (messages != null) {
			_messages = messages;
		}
	}

	/**
	 * Reads a job resource; the parser sits on (or just before) the object. Returns null when the
	 * response is no object.
	 */
	public static GPJobResource fromJson(JsonParser parser) throws IOException {
		GPJobResource job = new GPJobResource();
		return job.readJson(parser) ? job : null;
	}

	/**
	 * Fills this resource from JSON; false when the parser holds no object.
	 */
	protected boolean readJson(JsonParser parser) throws IOException {
		if (!JsonUtils.isStartObject(parser))
			return false;
		// At each turn the parser sits on a field name; the nextToken below moves onto that
		// field's value.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("jobId".equals(name)) {
				_jobId = parser.getText();
			} else if ("jobStatus".equals(name)) {
				_jobStatus = JobStatus.fromString(parser.getText());
			} else if ("messages".equals(name)) {
				_messages = GPMessage.listFromJson(parser);
			} else if ("results".equals(name)) {
				readParamUrls(parser, _results);
			} else if ("inputs".equals(name)) {
				readParamUrls(parser, _inputs);
			} else if ("error".equals(name)) {
				// A service error ends the job as failed, with the error's message kept.
				String message = null;
				if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						String field = parser.getCurrentName();
						parser.nextToken();
						if ("message".equals(field)) {
							message = parser.getText();
						} else {
							parser.skipChildren();
						}
					}
				}
				_jobStatus = JobStatus.FAILED;
				// The error message is appended to the messages read so far. A "messages" field
				// that comes after "error" replaces the whole array, including this entry.
				addMessage(new GPMessage("esriJobMessageTypeError", message));
			} else {
				// skipChildren skips a whole object or array value and does nothing on a scalar,
				// so unknown fields of any shape are passed over.
				parser.skipChildren();
			}
		}
		return true;
	}

	/**
	 * Accepts both {"out": {"paramUrl": "u"}} and {"out": "u"}; each gives out -> "u". A
	 * non-object value for the section is skipped whole.
	 */
	private static void readParamUrls(JsonParser parser, Map<String, String> target) throws IOException {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			parser.skipChildren();
			return;
		}
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String paramName = parser.getCurrentName();
			parser.nextToken();
			String url = null;
			if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String field = parser.getCurrentName();
					parser.nextToken();
					if ("paramUrl".equals(field)) {
						url = parser.getText();
					} else {
						parser.skipChildren();
					}
				}
			} else {
				url = parser.getText();
			}
			// Entries are added to the existing map without clearing it first, and a repeated name
			// keeps its last URL.
			target.put(paramName, url);
		}
	}

	/**
	 * Writes the resource in the form fromJson reads.
	 */
	public String toJson() throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator jg = JsonUtils.createGenerator(writer);
		writeJson(jg);
		jg.close();
		return writer.toString();
	}

	/**
	 * "messages", "results" and "inputs" are always written, empty when unset. A parsed error
	 * appears only as the failed status and its error message.
	 */
	protected void writeJson(JsonGenerator jg) throws IOException {
		jg.writeStartObject();
		if (_jobId != null) {
			jg.writeStringField("jobId", _jobId);
		}
		if (_jobStatus != null) {
			jg.writeStringField("jobStatus", _jobStatus.toString());
		}
		jg.writeFieldName("messages");
		jg.writeStartArray();
		for (GPMessage message : _messages) {
			jg.writeStartObject();
			if (message.getType() != null) {
				jg.writeStringField("type", message.getType());
			}
			if (message.getDescription() != null) {
				jg.writeStringField("description", message.getDescription());
			}
			jg.writeEndObject();
		}
		jg.writeEndArray();
		writeParamUrls(jg, "results", _results);
		writeParamUrls(jg, "inputs", _inputs);
		jg.writeEndObject();
	}

	private static void writeParamUrls(JsonGenerator jg, String field, Map<String, String> urls) throws IOException {
		jg.writeFieldName(field);
		jg.writeStartObject();
		for (Map.Entry<String, String> entry : urls.entrySet()) {
			jg.writeFieldName(entry.getKey());
			jg.writeStartObject();
			if (entry.getValue() != null) {
				jg.writeStringField("paramUrl", entry.getValue());
			}
			jg.writeEndObject();
		}
		jg.writeEndObject();
	}

	/**
	 * Copies into an array one longer, so each add costs the current length.
	 */
	protected void addMessage(GPMessage message) {
		GPMessage[] messages = new GPMessage[_messages.length + 1];
		System.arraycopy(_messages, 0, messages, 0, _messages.length);
		messages[_messages.length] = message;
		_messages = messages;
	}

	public String getJobID() {
		return _jobId;
	}

	public JobStatus getJobStatus() {
		return _jobStatus;
	}

	public GPMessage[] getMessages() {
		return _messages;
	}

	/**
	 * Whether the job has ended, well or not.
	 */
	public boolean isComplete() {
		// Only the five end states count. CANCELLING, DELETING, the running states and a null
		// status give false.
		return _jobStatus == JobStatus.SUCCEEDED || _jobStatus == JobStatus.FAILED
				|| _jobStatus == JobStatus.TIMED_OUT || _jobStatus == JobStatus.CANCELLED
				|| _jobStatus == JobStatus.DELETED;
	}

	public static enum JobStatus {
		NEW("esriJobNew"),
		SUBMITTED("esriJobSubmitted"),
		WAITING("esriJobWaiting"),
		EXECUTING("esriJobExecuting"),
		SUCCEEDED("esriJobSucceeded"),
		FAILED("esriJobFailed"),
		TIMED_OUT("esriJobTimedOut"),
		CANCELLING("esriJobCancelling"),
		CANCELLED("esriJobCancelled"),
		DELETING("esriJobDeleting"),
		DELETED("esriJobDeleted");

		String value;

		private JobStatus(final String value) {
			this.value = value;
		}

		/**
		 * Compared ignoring case; an unknown value gives null.
		 */
		public static JobStatus fromString(String input) {
			// Linear search with equalsIgnoreCase, so "ESRIJOBSUCCEEDED" gives SUCCEEDED and an
			// unlisted string gives null.
			if (input == null)
				return null;
			for (JobStatus status : values()) {
				if (status.value.equalsIgnoreCase(input))
					return status;
			}
			return null;
		}

		@Override
		public final String toString() {
			// Returns the wire value, which writeJson sends as "jobStatus".
			return value;
		}
	}
}

/*
 * Holds the status of a geodatabase replica job as reported by a server, built either from a
 * status JSON object or from one of the package constructors for downloads, exceptions and status
 * URLs. fromJson checks that the parser is on a start object, then fromJsonInternal walks its
 * fields into a fresh instance. The status and responseType strings are mapped through the two
 * nested enums, and the layerServerGens array becomes an id-to-generation map via parseLayerInfo.
 * toJson writes the same field names back out. updateFromResult reuses fromJsonInternal on this
 * instance, so fields read from the result URL overwrite the ones already held.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.ServerError;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import lombok.SneakyThrows;

public class GeodatabaseStatusInfo {

	/**
	 * Maps the server's responseType string. NORMAL carries an empty string and is the default
	 * when the field is absent or unrecognised, and toJson writes getValue back out.
	 */
	enum ResponseType {
		NO_EDITS("esriReplicaResponseTypeNoEdits"),
		REGISTER_DATA("esriReplicaResponseTypeRegisterData"),
		INFO("esriReplicaResponseTypeInfo"),
		NORMAL("");
		
		private String _value; 
		
		ResponseType(String value) {
			_value = value;
		}
		
		/**
		 * Only the no-edits, register-data and info strings are mapped. Every other string, null
		 * included, yields NORMAL.
		 */
		public static ResponseType fromString(String value) {
			
			if ("esriReplicaResponseTypeNoEdits".equals(value))
				return NO_EDITS;
			if ("esriReplicaResponseTypeRegisterData".equals(value))
				return REGISTER_DATA;
			if ("esriReplicaResponseTypeInfo".equals(value))
				return INFO;
			return NORMAL;
			
		}
		
		public final String getValue() {
			return _value;
		}
		
		@Override
		public final String toString() {
			return _value;
		}		
	}
	
	/**
	 * Job states keyed by the server's status string. getValue and toString return that string, so
	 * a status written by toJson parses back to the same constant.
	 */
	public enum Status { 
		PENDING("Pending"), 
		IN_PROGRESS("InProgress"), 
		COMPLETED("Completed"), 
		FAILED("Failed"), 
		IMPORT_CHANGES("ImportChanges"), 
		EXPORT_CHANGES("ExportChanges"), 
		EXPORTING_DATA("ExportingData"), 
		EXPORTING_SNAPSHOT("ExportingSnapshot"),
		EXPORT_ATTACHMENTS("ExportAttachments"),
		IMPORT_ATTACHMENTS("ImportAttachments"),
		PROVISIONING("ProvisioningReplica"),
		UNREGISTERING("UnRegisteringReplica"),
		COMPLETED_WITH_ERRORS("CompletedWithErrors"),
		EXCEPTION("Exception");
		
		private String _value;
		
		Status(String value) {
			_value = value;
		}

	
		
		/**
		 * Exact, case-sensitive match against each state's string. An unknown or null string
		 * prints a message to standard output and returns null, which then becomes the instance's
		 * status, so callers of getStatus must allow for null.
		 */
		public static Status fromString(String value) {
			
			if ("Pending".equals(value))
				return PENDING;			
			if ("InProgress".equals(value))
				return IN_PROGRESS;
			if ("Completed".equals(value))
				return COMPLETED;
			if ("Failed".equals(value))
				return FAILED;
			
			if ("ImportChanges".equals(value))
				return IMPORT_CHANGES;
			if ("ExportChanges".equals(value))
				return EXPORT_CHANGES;
			if ("ExportingData".equals(value))
				return EXPORTING_DATA;
			if ("ExportingSnapshot".equals(value))
				return EXPORTING_SNAPSHOT;

			if ("ExportAttachments".equals(value))
				return EXPORT_ATTACHMENTS;
			if ("ImportAttachments".equals(value))
				return IMPORT_ATTACHMENTS;
			
			if ("ProvisioningReplica".equals(value))
				return PROVISIONING;
			if ("UnRegisteringReplica".equals(value))
				return UNREGISTERING;
			
			if ("CompletedWithErrors".equals(value))
				return COMPLETED_WITH_ERRORS;
			
			if ("Exception".equals(value))
				return EXCEPTION;
			
			System.out.println("Unknown status: " + value);
			return null;
				
		}

		public final String getValue() {
			return _value;
		}
		
		@Override
		public final String toString() {
			return _value;
		}		
	}	
	
	/**
	 * JSON field names shared by fromJsonInternal and toJson, so changing one changes both the
	 * parsed and the written form.
	 */
	private static final String ERROR_FIELD = "error";
	private static final String LAST_UPDATED_TIME_FIELD = "lastUpdatedTime";
	private static final String LAYER_SERVER_GENS_FIELD = "layerServerGens";
	private static final String REPLICA_ID_FIELD = "replicaID";
	private static final String REPLICA_NAME_FIELD = "replicaName";
	private static final String REPLICA_SERVER_GEN_FIELD = "replicaServerGen";
	private static final String RESPONSE_TYPE_FIELD = "responseType";
	private static final String RESULT_URL_FIELD = "resultUrl";
	private static final String STATUS_FIELD = "status";
	private static final String SUBMISSION_TIME_FIELD = "submissionTime";
	private static final String UPDATE_URL_FIELD = "updateUrl";
	private long _lastUpdateTime;
	
	/**
	 * Defaults of PENDING and NORMAL give a usable state to an object whose JSON lacks these
	 * fields.
	 */
	private Status _status = Status.PENDING;
	private ResponseType _responseType = ResponseType.NORMAL;
	/**
	 * -1 marks that no replica server generation was read, and toJson omits the field while the
	 * value is -1 or below.
	 */
	private long _replicaServerGen = -1;
	/**
	 * Raw map filled by parseLayerInfo. toJson casts keys back to Integer and values to Long, so
	 * entries of other types would fail there.
	 */
	private HashMap _layerServerGens = new HashMap(); //<Integer, Long>
	private String _resultUrl; 
	private String _replicaName;
	private String _replicaId;
	private long _submissionTime;
		
	private String _updateUrl;
	
	private ServerError _error;
	private String _jobId;
	
	/**
	 * Download progress, set only by the three-argument constructor. Every other path leaves
	 * _isDownloading false and both counts at zero.
	 */
	private boolean _isDownloading;
	private long _totalRead;
	private long _downloadSize;
	
	/**
	 * Used only by fromJson, which fills the fields from JSON.
	 */
	private GeodatabaseStatusInfo() {		
	}
	
	/**
	 * Progress snapshot for a running download. No status URL is set, and the status stays at its
	 * PENDING default.
	 */
	GeodatabaseStatusInfo(long totalRead, long downloadSize, String jobId) {
		
		_jobId = jobId;
		_isDownloading = true;
		_totalRead = totalRead;
		_downloadSize = downloadSize;
	}
	
	
	/**
	 * Used by the poll helper's determineFailedStatus to turn an exception into an EXCEPTION
	 * status that carries the error.
	 */
	public GeodatabaseStatusInfo(Exception e) {
		_error = new ServerError(e);
		_status = Status.EXCEPTION;
	}
	/**
	 * A null URL means no status can be polled, so the object reports FAILED with an error instead
	 * of staying PENDING.
	 */
	GeodatabaseStatusInfo(String updateUrl) {
		_updateUrl = updateUrl;
		
		if (_updateUrl == null) {
			_error = new ServerError("Part of the request or sync. process has failed and no status url is available.");
			_status = Status.FAILED;
		}
	}
	
	/**
	 * Builds the job URL from a base URL, for example base u and job id j1 give u/jobs/j1.
	 */
	GeodatabaseStatusInfo(String gpServerUrl, String jobId) {
		_updateUrl = gpServerUrl + "/jobs/" + jobId;
		_jobId = jobId;
		
		
		if (_updateUrl == null) {
			_error = new ServerError("Part of the request or sync. process has failed and no status url is available.");
			_status = Status.FAILED;
		}
	}
	
	
	public static GeodatabaseStatusInfo fromJson(JsonParser jp) throws JsonParseException {
		
		return fromJson(jp,"");
	}
	
	/**
	 * Returns null unless the parser is on a start object. The job id is assigned after parsing
	 * because fromJsonInternal reads no job id field.
	 */
	public static GeodatabaseStatusInfo fromJson(JsonParser jp, String jobId) throws JsonParseException {
		
		if (!JsonUtils.isStartObject(jp))
			return null;
		
		GeodatabaseStatusInfo gsi = new GeodatabaseStatusInfo();
			
		fromJsonInternal(jp, gsi);
		gsi._jobId = jobId;
		
		return gsi;
	}
	
	@SneakyThrows
	private static void fromJsonInternal(JsonParser jp, GeodatabaseStatusInfo gsi) throws JsonParseException {
		
		// Each pass reads a field name, advances to its value and dispatches on the name. Unknown
		// fields are skipped whole by skipChildren, so their nested values don't derail the loop.
		while ( jp.nextToken() != JsonToken.END_OBJECT) {
			
			String fieldName = jp.getCurrentName();
			
			// Moves onto the value token, which every branch below reads as the current token.
			jp.nextToken();
			
			if (fieldName.equals(REPLICA_NAME_FIELD)) {
				gsi._replicaName = jp.getText();
				continue;
			}
			
			if (fieldName.equals(REPLICA_SERVER_GEN_FIELD)){
				gsi._replicaServerGen = jp.getLongValue();
				continue;
			}
			// The value arrives either as a JSON array or as a string that contains one. Any other
			// token is ignored.
			if (fieldName.equals(LAYER_SERVER_GENS_FIELD)) {				
				
				
				
				// an array
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {				
					parseLayerInfo(jp, gsi);					
				} else
					
					// a string holding the array, to be parsed separately
					if (jp.getCurrentToken() == JsonToken.VALUE_STRING) { 
						
						// The string is parsed by a second parser, which is closed here while the
						// outer parser keeps its place.
						JsonParser jp2 = JsonUtils.createParserFromString(jp.getText());
						jp2.nextToken();
						if (jp2.getCurrentToken() == JsonToken.START_ARRAY)
							parseLayerInfo(jp2, gsi);
						
						jp2.close();
						
					}
												
				continue;
			}
			
			if (fieldName.equals(SUBMISSION_TIME_FIELD)) {
				gsi._submissionTime = jp.getLongValue();
				continue;
			}
			
			if (fieldName.equals(LAST_UPDATED_TIME_FIELD)) {
				gsi._lastUpdateTime = jp.getLongValue();
				continue;
			}
			
			if (fieldName.equals(STATUS_FIELD)) {		
				
				// An unknown status string sets _status to null.
				gsi._status = Status.fromString(jp.getText());	
				continue;
			}
						
			if (fieldName.equals(RESULT_URL_FIELD)) {
				gsi._resultUrl = jp.getText();
				continue;
			}
			
			if (fieldName.equals(UPDATE_URL_FIELD)) {				
				gsi._updateUrl = jp.getText();								
				continue;
			}
			
			if (fieldName.equals(RESPONSE_TYPE_FIELD)) {
				gsi._responseType = ResponseType.fromString(jp.getText());
				continue;
			}
			
			// An error object forces FAILED, though a status field that appears later in the same
			// object overwrites it.
			if (fieldName.equals(ERROR_FIELD)) {				
				gsi._error = ServerError.fromJson(jp);					
				gsi._status = Status.FAILED;
				continue;
			}
			
			if (fieldName.equals(REPLICA_ID_FIELD)) {
				gsi._replicaId = jp.getText();
				continue;
			}
			
			jp.skipChildren();
			
			
		}		
	}

	/**
	 * Called with the parser on START_ARRAY. Each object element adds one entry of its id and
	 * serverGen, using -1 for either when it is missing. A repeated id keeps the last value, so
	 * [{"id":0,"serverGen":5},{"id":0,"serverGen":7}] leaves 0 mapped to 7.
	 */
	@SneakyThrows
	private static void parseLayerInfo(JsonParser jp, GeodatabaseStatusInfo gsi)
			throws JsonParseException {
		while (jp.nextToken() != JsonToken.END_ARRAY) {
			
			if( jp.getCurrentToken() == JsonToken.START_OBJECT) {
				
				int id = -1;
				long lastGen = -1;
				
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String fn = jp.getCurrentName();
					jp.nextToken();
					
					if ("id".equals(fn))
						id = jp.getIntValue();
					else 
						if ("serverGen".equals(fn))
							lastGen = jp.getLongValue();
						else
							jp.skipChildren();
							
				}
				
				// The id is autoboxed to Integer, the key type that toJson casts to.
				gsi.getLayerServerGens().put(id, new Long(lastGen));
					
			}
		}
	}
	
	public long getDownloadSize() {
		return _downloadSize;
	}

	public ServerError getError() {
		return _error;
	}

	public String getGeodatabaseId() {
		return _replicaId;
	}

	public String getGeodatabaseName() {
		return _replicaName;
	}
	
	public String getJobId() {
		return _jobId;
	}
	public long getLastUpdatedTime() {
		return _lastUpdateTime;
	}

	/**
	 * Returns the live map rather than a copy, and parseLayerInfo writes through it.
	 */
	Map getLayerServerGens() {
		return _layerServerGens;
	}

	long getReplicaServerGen() {
		return _replicaServerGen;
	}

	ResponseType getResponseType() {
		return _responseType;
	}

	public String getResultUrl() {
		return _resultUrl;
	}

	public Status getStatus() {
		return _status;
	}

	public long getSubmissionTime() {
		return _submissionTime;
	}

	
	public long getTotalBytesDownloaded() {
		return _totalRead;
	}
	
	public String getUpdateUrl() {
		return _updateUrl;
	}

	public boolean hasNoEdits() {
		return _responseType == ResponseType.NO_EDITS;
	}

	public boolean isDownloading() {
		return _isDownloading;
	}
	
	public void setUpdateUrl(String updateUrl) {
		_updateUrl = updateUrl;
	}
	
	/**
	 * Only COMPLETED counts as success here. COMPLETED_WITH_ERRORS does not.
	 */
	boolean succeeded() {
		return (Status.COMPLETED == _status);		
	}


	/**
	 * Writes the fields that fromJsonInternal reads, except error, so the output can be parsed
	 * back with fromJson.
	 */
	@SneakyThrows
	public String toJson() {
		StringWriter sw = new StringWriter();
		JsonGenerator jg = JsonUtils.createGenerator(sw);
		
		jg.writeStartObject();
		
		jg.writeStringField(RESPONSE_TYPE_FIELD, _responseType.getValue());		
		
		long rssg = _replicaServerGen;
		if (rssg > -1)
			jg.writeNumberField(REPLICA_SERVER_GEN_FIELD, rssg);
		
		if (!_layerServerGens.isEmpty()) {
			
			jg.writeFieldName(LAYER_SERVER_GENS_FIELD);
			jg.writeStartArray();
			
			// Iteration follows HashMap order, so the order of the array's elements is not fixed.
			Set entrySet = _layerServerGens.keySet();
			for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
				
				Integer id = (Integer) iterator.next();
				jg.writeStartObject();
				jg.writeNumberField("id", id.intValue());
				jg.writeNumberField("serverGen", ((Long)_layerServerGens.get(id)).longValue());
				jg.writeEndObject();
				
			}
			
			jg.writeEndArray();
		}
		
		
		jg.writeStringField(RESULT_URL_FIELD, _resultUrl);
		jg.writeStringField(REPLICA_NAME_FIELD, _replicaName);
		
		jg.writeStringField(REPLICA_ID_FIELD, _replicaId);
		
		jg.writeNumberField(SUBMISSION_TIME_FIELD, _submissionTime);
		jg.writeNumberField(LAST_UPDATED_TIME_FIELD, _lastUpdateTime);
		// A null status is handled here instead of calling getValue on it.
		jg.writeStringField(STATUS_FIELD, _status == null ? null : _status.getValue());
		jg.writeStringField(UPDATE_URL_FIELD, _updateUrl);
		
		jg.writeEndObject();
		jg.close();
		
		return sw.toString();
	}
	

	/**
	 * Only a REGISTER_DATA response triggers a fetch. The JSON at the result URL is requested with
	 * the given credentials and parsed into this instance, overwriting matching fields, and the
	 * parser is closed in finally even if parsing throws.
	 */
	@SneakyThrows
	public void updateFromResult(UserCredentials userCredentials) throws JsonParseException {
		
		if (_responseType == ResponseType.REGISTER_DATA) { 
			JsonParser jp = JsonRequestHandler.getJsonParser(_resultUrl,null, AuthContext.create(_resultUrl, userCredentials));
				
			try {
				if (jp != null && JsonUtils.isStartObject(jp))
					fromJsonInternal(jp, this);
			} finally {
				if (jp != null)
					jp.close();
			}
		}
	}
}

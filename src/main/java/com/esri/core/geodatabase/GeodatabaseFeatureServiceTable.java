/*
 * Keeps a local geodatabase copy of one feature service layer, answers queries from it, fetches
 * from the service as the request mode dictates, and sends local feature and attachment edits
 * back. initialize() fetches the layer into a new or shared Geodatabase, reads its schema,
 * resolves the request mode and builds one child table per relationship. queryFeatures, queryIds,
 * queryRelated, populateFromService and setOutFields require the INITIALIZED status. Service
 * answers are written to temp files and imported through native calls serialized on importLock.
 * Edits go out in native upload sessions that are acknowledged on the success, failure and
 * rejection paths, and the request mode, spatial reference and advanced symbols must be set before
 * initialization.
 */
package com.esri.core.geodatabase;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ags.AddAttachmentTask;
import com.esri.core.internal.tasks.ags.ApplyEditsInput;
import com.esri.core.internal.tasks.ags.ApplyEditsTask;
import com.esri.core.internal.tasks.ags.DeleteAttachmentTask;
import com.esri.core.internal.tasks.ags.query.ParsedFeature;
import com.esri.core.internal.tasks.ags.query.RelatedQueryInput;
import com.esri.core.internal.tasks.ags.query.QueryInput;
import com.esri.core.internal.tasks.ags.AttachmentsInput;
import com.esri.core.internal.tasks.ags.UpdateAttachmentTask;
import com.esri.core.internal.tasks.ags.UpdateAttachmentInput;
import com.esri.core.internal.tasks.ags.QueryTask;
import com.esri.core.internal.tasks.ags.RelatedQueryTask;
import com.esri.core.internal.tasks.ags.GeodatabaseInput;
import com.esri.core.internal.tasks.ags.GeodatabaseTask;
import com.esri.core.internal.tasks.ags.DownloadAttachmentTask;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.util.TextUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.core.tasks.query.RelatedQueryParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import lombok.SneakyThrows;

/**
 * Feature table backed by a feature service layer. Features and attachments
 * are cached in a local geodatabase; edits are tracked locally and sent to
 * the service with applyEdits() and applyAttachmentEdits().
 */
public class GeodatabaseFeatureServiceTable extends GeodatabaseFeatureTable {
	//<editor-fold desc="Constants">

	private static final String ATTACHMENT_ID_FIELD = "ATTACHMENTID";
	/**
	 * Keys of each attachment map built by parseAttachmentInfos: ATTACHMENTID identifies the local
	 * attachment, REL_OBJECTID its feature, and REL_GLOBALID is copied into edit errors; the add,
	 * update and delete helpers cast these values to Long or String.
	 */
	private static final String REL_OBJECTID_FIELD = "REL_OBJECTID";
	private static final String CONTENT_TYPE_FIELD = "CONTENT_TYPE";
	private static final String ATT_NAME_FIELD = "ATT_NAME";
	private static final String REL_GLOBALID_FIELD = "REL_GLOBALID";

	/**
	 * Messages for the argument and state exceptions thrown below; UNSUPPORTED_MODE_MESSAGE is a
	 * format string that receives the request mode.
	 */
	private static final String INVALID_EXTENT_MESSAGE = "The extent parameter is invalid.";
	private static final String FEATURE_REQUEST_MODE_LOCKED_MESSAGE =
			"The feature request mode cannot be changed once the table has " +
			"been initialized or errored. Make sure you set the query mode " +
			"before initializing the table.";
	private static final String SPATIAL_REFERENCE_LOCKED_MESSAGE =
			"The spatial reference cannot be changed once the table has " +
					"been initialized or errored. Make sure you set the spatial " +
					"reference before initializing the table.";
	private static final String NULL_QUERY_PARAMETER_MESSAGE =
			"The query parameter cannot be null.";
	private static final String STATISTICS_WITH_POPULATE_MESSAGE =
			"Cannot run a statistics query with populateFromService.";
	private static final String POPULATE_MODE_MESSAGE =
			"populateFromService can only be called if the feature request " +
					"mode is FeatureRequestMode.MANUAL_CACHE";
	private static final String NOT_INITIALIZED_MESSAGE =
			"The table needs to be initialized before executing this operation.";
	private static final String INIT_FAILED_MESSAGE =
			"Couldn't retrieve layer service info - table initialization failed.";
	private static final String REQUEST_MODE_INIT_FAILED_MESSAGE =
			"Failed to initialize feature request mode.";
	private static final String UNSUPPORTED_MODE_MESSAGE =
			"Operation not supported for FeatureRequestMode %s.";
	private static final String RELATED_TABLE_MISSING_MESSAGE =
			"Related table does not exist. Unable to import features.";
	private static final String RELATED_TABLE_INIT_FAILED_MESSAGE =
			"Failed to initialize related table.";
    private static final String OUT_SR_MISMATCH_MESSAGE =
            "The out spatial reference of the QueryParameters does not match " +
            "the spatial reference of the table.";
    private static final String RELATED_OUT_SR_MISMATCH_MESSAGE =
            "The out spatial reference of the RelatedQueryParameters does " +
            "not match the spatial reference of the related table.";

	/**
	 * Layer type values from the service info; resolveFeatureRequestMode maps each of them to a
	 * default request mode.
	 */
	private static final String FEATURE_LAYER_TYPE = "Feature Layer";
	private static final String TABLE_TYPE = "Table";
	/**
	 * Keys of the relatedRecords answer, read by extractRelatedRecordsJson, parseRelatedRecordMap
	 * and RelatedRecordGroupReader.
	 */
	private static final String RELATED_RECORD_GROUPS_KEY = "relatedRecordGroups";
	private static final String OBJECT_ID_KEY = "objectId";
	private static final String RELATED_RECORDS_KEY = "relatedRecords";

	//</editor-fold>

	//<editor-fold desc="Fields">

	private String baseUrl;

	/**
	 * Spatial reference requested before initialization; handed to the Geodatabase when the layer
	 * is fetched and used to project the service extent. After initialization getSpatialReference
	 * reports the superclass value instead.
	 */
	SpatialReference spatialReference;

	/**
	 * Layer extent from the service info, projected into the requested spatial reference when one
	 * was set; stays null when the layer reports none.
	 */
	private Envelope serviceExtent;

	/**
	 * Set once by doInitialize so its body runs at most once per table, even with concurrent
	 * initialize calls; it is never reset.
	 */
	private AtomicBoolean initializeStarted = new AtomicBoolean(false);

	/**
	 * Sent with the geodatabase request in doInitialize; setUsingAdvancedSymbols refuses changes
	 * once the table is INITIALIZED.
	 */
	private boolean usingAdvancedSymbols = false;

	protected UserCredentials credentials = null;

	// filtering
	String definitionExpression = null;

	/**
	 * Fields applied by setOutFields, with the object ID field appended; a non-empty value stops
	 * queries that carry a where clause from being answered from the cache.
	 */
	String[] outFields = null;

	// buffer factor applied to the cache extent
	private double bufferFactor = 1.0;

	// track extents of cache
	private final Envelope cacheExtent = new Envelope();

	// synchronize native calls when importing
	private final Object importLock = new Object();

	/**
	 * Moves from UNINITIALIZED to INITIALIZED at the end of doInitialize, or to ERRORED through
	 * setErrored; the request mode and spatial reference setters accept changes only while
	 * UNINITIALIZED.
	 */
	GeodatabaseFeatureServiceTable.Status status = GeodatabaseFeatureServiceTable.Status.UNINITIALIZED;

	/**
	 * UNDEFINED until the caller sets it or initialization resolves it from the layer type; the
	 * query methods switch on it.
	 */
	GeodatabaseFeatureServiceTable.FeatureRequestMode featureRequestMode = GeodatabaseFeatureServiceTable.FeatureRequestMode.UNDEFINED;

	/**
	 * Text built by setErrored from the failing exception's message, class and top stack frame.
	 */
	private String initializationError = null;

	/**
	 * Set by the first dispose call so later calls, including the one from finalize, do nothing.
	 */
	private boolean disposed = false;
	//</editor-fold>

	//<editor-fold desc="Constructors">

	public GeodatabaseFeatureServiceTable(String baseUrl, int layerIndex) {
		// layerIndex is an inherited field; with baseUrl it forms the layer's service URL.
		this.baseUrl = baseUrl;
		this.layerIndex = layerIndex;
		this.credentials = null;

	}

	public GeodatabaseFeatureServiceTable(String baseUrl,
										  UserCredentials credentials, int layerIndex) {
		this(baseUrl, layerIndex);
		// These credentials go to every service task below and to any Geodatabase this table
		// creates.
		this.credentials = credentials;
	}

	/**
	 * Creates a table for a layer of an existing geodatabase.
	 */
	private GeodatabaseFeatureServiceTable(String baseUrl,
										   UserCredentials credentials, int layerIndex, Geodatabase geodatabase) {
		this(baseUrl, credentials, layerIndex);
		// Used by createRelatedTables so a related table shares the parent's Geodatabase;
		// doInitialize then adds the layer to it instead of creating a new file.
		this.geodatabase = geodatabase;
	}

	//</editor-fold>

	//<editor-fold desc="Private">

	private Envelope bufferEnvelope(Envelope envelope){
		// Scales width and height about the same center only when bufferFactor exceeds 1. For
		// example a 100 by 40 envelope with factor 1.5 becomes 150 by 60 around the same center,
		// while a factor of 1 or below gives an unscaled copy.
		return new Envelope(envelope.getCenter(),
				(bufferFactor > 1) ? envelope.getWidth() * bufferFactor : envelope.getWidth(),
				(bufferFactor > 1) ? envelope.getHeight() * bufferFactor : envelope.getHeight());
	}

	/**
	 * Copies the stream into a new temp file in 4096-byte chunks and returns the file, or null for
	 * a null stream. The input stream is left open for the caller to close; the output is closed
	 * in every case, and on a read or write error the partial file is deleted before the exception
	 * is rethrown.
	 */
	private File writeTempFile(InputStream inputStream, String prefix,
							   String suffix) throws IOException {
		if (inputStream == null)
			return null;

		File resultFile = File.createTempFile(prefix, suffix);

		OutputStream out = new FileOutputStream(resultFile);
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = inputStream.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			resultFile.delete();
			throw e;
		} finally {
			out.close();
		}

		return resultFile;
	}

	/**
	 * Flattens every related record of every group into one {"features": [...]} document, the form
	 * importFeatures passes to the native importer. For example groups holding two records and one
	 * record give a features array of three objects joined by commas; an answer with no
	 * relatedRecordGroups key, or one that does not start with an object, gives an empty features
	 * array.
	 */
	private String extractRelatedRecordsJson(InputStream responseStream) throws IOException {

		StringBuilder builder = new StringBuilder("{ \"features\": [");

		List<String> parsedFeatureList = new ArrayList<String>();
		JsonParser pather = null;
		try {
			pather = JsonUtils.createParser(responseStream);

			if ((pather != null) && JsonUtils.isStartObject(pather)) {
				// Walks the top-level keys; any key other than relatedRecordGroups is skipped
				// together with its whole value, so the parser stays on key boundaries.
				while (pather.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = pather.getCurrentName();
					pather.nextToken();

					if (RELATED_RECORD_GROUPS_KEY.equals(fieldName)) {
						if (pather.getCurrentToken() == JsonToken.START_ARRAY) {

							// Each array element is one group; RelatedRecordGroupReader consumes
							// it up to and including its END_OBJECT.
							while (pather.nextToken() != JsonToken.END_ARRAY) {
								parsedFeatureList.addAll(RelatedRecordGroupReader.readFeatures(pather));
							}
						}
					} else {
						// unknown property - skip
						pather.skipChildren();
					}
				}
			}

			boolean isFirst = true;
			for (String json : parsedFeatureList) {
				if (!isFirst)
					builder.append(",");

				builder.append(json);
				isFirst = false;
			}

			builder.append("] }");
		} finally {
			// Closing here covers both a normal return and a parse error.
			if (pather != null) {
				pather.close();
			}
		}

		return builder.toString();
	}

	/**
	 * Gathers the ids of all added, updated and deleted features into one raw list, then removes
	 * one occurrence of each failed id. ArrayList.remove receives a Long, so the Object overload
	 * removes by value rather than by index: ids [5, 8, 9] with failed ids [8] give [5, 9]. With a
	 * null failed list, as the callers here pass, the result is every edited id.
	 */
	private ArrayList collectFeatureIds(List<Long> failedFeatureIds,
	                                    List<Feature> addedFeatures, List<Feature> updateFeatures,
	                                    List<Feature> deletedFeatures) {
		ArrayList featureIds = new ArrayList();
		if (addedFeatures != null) {
			for (Feature aa : addedFeatures) {
				featureIds.add(aa.getId());
			}
		}
		if (updateFeatures != null) {
			for (Feature uf : updateFeatures) {
				featureIds.add(uf.getId());
			}
		}
		if (deletedFeatures != null) {
			for (Feature aa : deletedFeatures) {
				featureIds.add(aa.getId());
			}
		}
		if (failedFeatureIds != null) {
			for (Long failedId : failedFeatureIds) {
				featureIds.remove(failedId);
			}
		}
		return featureIds;
	}

	/**
	 * Turns the native attachment JSON into one map per value named attachment inside
	 * attachmentattributes. A null string gives an empty list, a string that does not start with
	 * an object gives null, and any parse failure is rethrown wrapped in a RuntimeException.
	 */
	private List parseAttachmentInfos(String currentString) {
		List<Map<String, Object>> attachmentInfos = new ArrayList<Map<String,Object>>();
		if (currentString != null) {
			try {
				JsonParser parser = JsonUtils.createParserFromString(currentString);
				if (!JsonUtils.isStartObject(parser)) {
					return null;
				}

				Map<String, Object> attachmentInfo;
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = parser.getCurrentName();
					if ("attachmentattributes".equals(fieldName)) {
						// Scans the tokens of this array up to its END_ARRAY, keeping only the
						// values named attachment.
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							if ("attachment".equals(parser.getCurrentName())) {
								parser.nextToken();
								attachmentInfo = JsonUtils.parseTypedMap(parser);
								attachmentInfos.add(attachmentInfo);
							}
						}
					}
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		return attachmentInfos;
	}

	@SneakyThrows
	private List addAttachments(List<Map<String, Object>> attToAdd, ArrayList localIds, ArrayList<Long> serverIds, ArrayList<Long> failedIds) throws JsonParseException {

		ArrayList<GeodatabaseEditError> attachmentEditErrors = new ArrayList<GeodatabaseEditError>();

		for (Map<String, Object> attToEdit : attToAdd) {
			Long attachmentId = (Long) attToEdit.get(ATTACHMENT_ID_FIELD);
			Long relObjectId = (Long) attToEdit.get(REL_OBJECTID_FIELD);
			String contentType = (String) attToEdit.get(CONTENT_TYPE_FIELD);
			String attName = (String) attToEdit.get(ATT_NAME_FIELD);
			String relGlobal = (String) attToEdit.get(REL_GLOBALID_FIELD);

			// An attachment whose bytes are not in the local cache is skipped and ends up in none
			// of the three lists.
			ByteArrayInputStream inputStream = this.retrieveAttachment(relObjectId.longValue(), attachmentId.longValue());
			if (inputStream != null) {
				AttachmentsInput input = new AttachmentsInput();
				input.setObjectId(relObjectId.longValue());
				input.setAttachment(inputStream, attName, contentType);

				AddAttachmentTask task = new AddAttachmentTask(input, this.getServiceUrl(), this.credentials);
				FeatureEditResult result = task.execute();
				if (result == null) {
					failedIds.add(attachmentId);
					continue;
				}
				if ((result != null) && (!result.isSuccess())) {
					GeodatabaseEditError error = new GeodatabaseEditError(
							relObjectId.longValue(), relGlobal,
							result.getObjectId(), result.getGlobalId(),
							GeodatabaseEditError.EditOperation.ADD,
							result.getError(),
							this.layerIndex, this.getTableName());
					attachmentEditErrors.add(error);
					failedIds.add(attachmentId);
					continue;
				}
				localIds.add(attachmentId);
				serverIds.add(Long.valueOf(result.getObjectId()));
			}

		}

		return attachmentEditErrors;
	}

	/**
	 * Runs one relatedRecords request and uses the answer twice: first flattened into a features
	 * document imported into outTable's layer of the shared geodatabase, then parsed again into
	 * the map from source object id to its related rows. Returns null when the task gives no
	 * response. The streams and the parser are closed in the finally block whether or not a step
	 * fails.
	 */
	private Map<Long, GeodatabaseFeatureTable.GeodatabaseFeatureResult> queryRelatedRecords(
	        RelatedQueryParameters params,
	        GeodatabaseFeatureServiceTable outTable, boolean schemaOnly,
	        boolean disposeSourceAfterImport) throws IOException {

		InputStream responseStream = null;
		JsonParser pather = null;
		Map<Long, GeodatabaseFeatureTable.GeodatabaseFeatureResult> relationships = null;
        ByteArrayInputStream parsedResponseStream = null;

		try {
		    RelatedQueryInput relInput = RelatedQueryInput.create(params);

			RelatedQueryTask relQueryTask = new RelatedQueryTask(relInput,
					this.getServiceUrl(), this.credentials);

			responseStream = relQueryTask.execute();

			if (responseStream != null) {

                String jsonString = extractRelatedRecordsJson(responseStream);
                parsedResponseStream = new ByteArrayInputStream(jsonString.getBytes("UTF-8"));

				importFeatures(parsedResponseStream, outTable.layerIndex,
						schemaOnly, disposeSourceAfterImport);

                // Rewinds the raw response so parseRelatedRecordMap reads it from the start after
                // extractRelatedRecordsJson has consumed it.
                responseStream.reset();
                pather = JsonUtils.createParser(responseStream);

				relationships = parseRelatedRecordMap(pather, outTable, params.getOutSpatialReference());
			}
		} finally {
			if (responseStream != null) {
				responseStream.close();
			}
		    if (parsedResponseStream != null) {
		        parsedResponseStream.close();
            }
			if (pather != null) {
				pather.close();
			}
		}

		return relationships;
	}

	/**
	 * Builds a map from each source object id to a result over the object ids of its related
	 * records in outTable. A group without an objectId key keeps the -1 marker and is dropped, and
	 * a repeated objectId replaces the earlier group. Returns null when the parser is missing or
	 * the answer is not an object; unknown keys at both levels are skipped with their children.
	 */
	@SneakyThrows
	private Map<Long, GeodatabaseFeatureTable.GeodatabaseFeatureResult> parseRelatedRecordMap(
			JsonParser pather, GeodatabaseFeatureTable outTable,
			SpatialReference outSpatialReference) throws JsonParseException {

		Map<Long, GeodatabaseFeatureTable.GeodatabaseFeatureResult> relatedRecordMap = new HashMap<Long, GeodatabaseFeatureTable.GeodatabaseFeatureResult>();

		if ((pather == null) || !JsonUtils.isStartObject(pather)) {
			return null;
		}

		while (pather.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = pather.getCurrentName();
			pather.nextToken();

			if (RELATED_RECORD_GROUPS_KEY.equals(fieldName)) {
				if (pather.getCurrentToken() == JsonToken.START_ARRAY) {

					while (pather.nextToken() != JsonToken.END_ARRAY) {

						List<ParsedFeature> relatedFeatureList = new ArrayList<ParsedFeature>();
						long objectId = -1;

						while (pather.nextToken() != JsonToken.END_OBJECT) {
							String groupFieldName = pather.getCurrentName();
							pather.nextToken();

							if (OBJECT_ID_KEY.equals(groupFieldName)) {
								objectId = pather.getLongValue();
							} else if (RELATED_RECORDS_KEY.equals(groupFieldName)) {
								if (pather.getCurrentToken() == JsonToken.START_ARRAY) {
									while (pather.nextToken() != JsonToken.END_ARRAY) {
										// Each record is parsed in the requested out spatial
										// reference, with its id read through outTable's object ID
										// field; only that id is kept below.
										relatedFeatureList.add(ParsedFeature
												.parse(pather,
														outSpatialReference, outTable.getObjectIdField()));
									}
								}
                            } else {
								// unknown property - skip
								pather.skipChildren();
							}
						}
						if (objectId != -1) {
							// For example a group with objectId 12 and records 40 and 41 maps 12
							// to a result over ids {40, 41}; an empty relatedRecords array maps 12
							// to a result over no ids.
							long[] objectIdValues = new long[relatedFeatureList.size()];
							int i = 0;
							for (ParsedFeature feature : relatedFeatureList) {
								objectIdValues[i++] = feature.getId();
							}
							GeodatabaseFeatureTable.GeodatabaseFeatureResult groupResult =
									new GeodatabaseFeatureTable.GeodatabaseFeatureResult( this,
											outTable,
											objectIdValues,
											outSpatialReference,
											outTable.getDisplayField(),
											outTable.getObjectIdField(),
											outTable.getFields());
							relatedRecordMap.put(objectId, groupResult);
						}
					}
				}
			} else {
				// unknown property - skip
				pather.skipChildren();
			}
		}
		return relatedRecordMap;
	}

	/**
	 * Runs on the fixed pool: the matching features are imported from the service into the local
	 * table, then the superclass answers the same parameters from that table, so the listener
	 * receives the local copy. A failure in either step goes to onError and the callback is
	 * skipped.
	 */
	private Future queryFeaturesAsync(final QueryParameters params,
	                                  final boolean schemaOnly, final boolean disposeSourceAfterImport,
	                                  final CallbackListener listener) {
		return SharedExecutors.fixedPool
				.submit(new Runnable() {

					@Override
					public void run() {
						try {
							// fetch from the service into the cache, then answer from the cache
							populateFromQuery(params, schemaOnly, disposeSourceAfterImport);
							FeatureResult f = GeodatabaseFeatureServiceTable.super.queryFeaturesInner(params);
							if (listener != null) {
								listener.onCallback(f);
							}
						} catch (Exception ex) {
							if (listener != null) {
								listener.onError(ex);
							}
						}
					}
				});
	}

	/**
	 * Opens a native feature upload session on the calling thread, then sends the edits on the
	 * bounded pool. The session is acknowledged after a completed request with the succeeded,
	 * server and failed ids, and with every edited id marked failed when sending throws or the
	 * pool rejects the task. On rejection the method calls onError, then onCallback(null), and
	 * returns null; otherwise it returns the task's Future.
	 */
	private Future applyFeatureEdits(final List<Feature> addedFeatures,
	                                 final List<Feature> updatedFeatures,
	                                 final List<Feature> deletedFeatures, final CallbackListener listener) {

		final long sessionId = nativeStartUploadFeatures(this.getHandle(), this.layerIndex);

		try {
			return SharedExecutors.boundedPool.submit(new Runnable() {
				@Override
				public void run() {
					ArrayList<Long> localIds = new ArrayList<Long>();
					ArrayList<Long> serverIds = new ArrayList<Long>();
					ArrayList<Long> failedIds = new ArrayList<Long>();

					try {
						FeatureServiceTask task = new FeatureServiceTask(GeodatabaseFeatureServiceTable.this, addedFeatures, updatedFeatures, deletedFeatures);
						List<GeodatabaseEditError> errors = task.sendFeatureEdits(localIds, serverIds, failedIds);

						// localIds and serverIds are passed as parallel lists; entry i of each
						// belongs to the same edit.
						acknowledgeFeatureEdits(sessionId, localIds, serverIds, failedIds);

						if (listener != null) {
							listener.onCallback(errors);
						}
					} catch (Exception ex) {
						// nothing was confirmed by the service, so report every edit as failed
						acknowledgeFeatureEdits(sessionId, new ArrayList(), new ArrayList(), collectFeatureIds(null, addedFeatures, updatedFeatures, deletedFeatures));
						if (listener != null) {
							listener.onError(ex);
						}
					}
				}
			});
		} catch (RejectedExecutionException ex) {
			acknowledgeFeatureEdits(sessionId, new ArrayList(), new ArrayList(), collectFeatureIds(null, addedFeatures, updatedFeatures, deletedFeatures));
			if (listener != null) {
				listener.onError(ex);
				listener.onCallback(null);
			}
		}
		return null;
	}

	//</editor-fold>

	//<editor-fold desc="Internal">

	final void doInitialize() throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

		// Only the first caller runs this body; later or concurrent calls return at once without
		// work and without an error. The steps run in order: fetch the layer's geodatabase
		// package, create a temp geodatabase file or add the layer to a shared one, read the
		// schema, set credentials info, derive the extent, resolve the request mode, create
		// related tables, and only then mark INITIALIZED. Any exception leaves the status
		// untouched for the caller to mark ERRORED, and the flag stays set so this body does not
		// run again.
		if (this.initializeStarted.compareAndSet(false, true)) {
			JsonParser pather = null;
			try {
				GeodatabaseInput input = new GeodatabaseInput();
				input.setUsingAdvancedSymbols(this.usingAdvancedSymbols);
				GeodatabaseTask task = new GeodatabaseTask(input, this.getServiceUrl(), this.credentials, null);

				String zipPath = task.fetchGeodatabase();
				// A table built by createRelatedTables already holds the parent's Geodatabase; the
				// layer is added to it only when it is not there yet.
				if (this.geodatabase == null) {
					File newGeodatabaseFile = File.createTempFile("FeatureServiceTable", ".geodatabase", Geodatabase.getTempDirectory());
					this.geodatabase = new Geodatabase(zipPath, this.baseUrl, newGeodatabaseFile.getAbsolutePath(), this.spatialReference, this.credentials);
				} else if (!this.geodatabase.containsLayer(this.layerIndex)) {
					this.geodatabase.addLayer(zipPath, this.baseUrl, this.spatialReference);
				}

				String json = nativeGetSchema(getHandle(), layerIndex);

				JsonFactory jsonFactory = new JsonFactory();
				// The schema JSON is parsed twice with fresh parsers, once for the layer info and
				// once for the relationships, because a parser cannot be rewound.
				pather = jsonFactory.createJsonParser(json);
				this.layerServiceInfo = LayerServiceInfo.fromJson(pather);

				if (this.layerServiceInfo == null) {
					throw new IllegalStateException(INIT_FAILED_MESSAGE);
				}

				this.editFieldsInfo = this.layerServiceInfo.getEditFieldsInfo();
				pather = jsonFactory.createJsonParser(json);
				this.relationships = Relationship.listFromJson(pather, this.geodatabase);
				this.editFieldsInfo = this.layerServiceInfo.getEditFieldsInfo();
				// The geodatabase receives the user name when credentials exist and the realm from
				// the edit fields info when that is present.
				this.geodatabase.setCredentialsInfo(
						this.credentials != null ? this.credentials
								.getUserName() : "",
						this.editFieldsInfo != null ? this.editFieldsInfo.getRealm() : "");
				MapGeometry extent = this.layerServiceInfo.getExtent();
				if ((extent != null) && (extent.getGeometry() != null)) {
					this.serviceExtent = new Envelope();
					extent.getGeometry().queryEnvelope(this.serviceExtent);
					// Without a requested spatial reference the extent stays in the service's own
					// spatial reference.
					if (this.spatialReference != null) {
						this.serviceExtent = (Envelope) GeometryEngine.project(this.serviceExtent, extent.getSpatialReference(), this.spatialReference);
					}
				}

				// resolveFeatureRequestMode must run before createRelatedTables, which copies the
				// resolved mode into each child table.
				resolveFeatureRequestMode();
				createRelatedTables();

				this.status = GeodatabaseFeatureServiceTable.Status.INITIALIZED;
			} finally {
				if (pather != null) {
					pather.close();
				}
			}
		}
	}

	/**
	 * Stores downloaded attachment bytes through a temp file and the native importer; a null
	 * stream is ignored. The import runs under importLock so imports started from different pool
	 * threads reach native code one at a time, and the stream is closed and the temp file deleted
	 * whether or not the import succeeds.
	 */
	private void importAttachment(long sessionId, long objectID,
	                              InputStream inputStream) throws IOException {
		if (inputStream == null) {
			return;
		}

		File tempFile = null;
		try {
			tempFile = writeTempFile(inputStream, "ContosoAttachment", ".byte");

			// lock so only one native call is made at a time
			synchronized (importLock) {
				importAttachmentByPath(sessionId, objectID,
						tempFile.getAbsolutePath());
			}
		} finally {
			inputStream.close();
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}

	private void importAttachmentByPath(long sessionId, long objectID,
	                                    String filePath) {
		if (filePath != null) {
			nativeImportAttachmentByFilePath(getHandle(), layerIndex,
					sessionId, objectID, filePath);
		}
	}

	/**
	 * Same temp-file and importLock pattern as importAttachment, for the JSON list that describes
	 * a feature's attachments.
	 */
	private void importAttachmentInfos(long sessionId,
	                                   InputStream inputStream) throws IOException {
		if (inputStream == null) {
			return;
		}

		File tempFile = null;
		try {
			tempFile = writeTempFile(inputStream, "ContosoAttachmentInfos",
					".json");

			// lock so only one native call is made at a time
			synchronized (importLock) {
				importAttachmentInfosByPath(sessionId,
						tempFile.getAbsolutePath());
			}
		} finally {
			inputStream.close();
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}

	private void importAttachmentInfosByPath(long sessionId, String filePath) {
		if (filePath != null) {
			nativeImportAttachmentInfosByFilePath(getHandle(),
					layerIndex, sessionId, filePath);
		}
	}

	/**
	 * Copies the id lists into arrays and reports them to the native upload session. addGlobalIds
	 * and addObjectIds are read by the same index, so addObjectIds must hold at least as many
	 * entries as addGlobalIds; the callers fill them in pairs. For example local ids [7, 9] with
	 * server ids [101, 102] pair 7 with 101 and 9 with 102.
	 */
	private void acknowledgeFeatureEdits(long sessionId,
	                                     List<Long> addGlobalIds, List<Long> addObjectIds,
	                                     List<Long> deleteObjectIds) {
		long[] aids = new long[addGlobalIds.size()];
		long[] oids = new long[addObjectIds.size()];
		for (int i = 0; i != addGlobalIds.size(); i++) {
			aids[i] = addGlobalIds.get(i).longValue();
			oids[i] = addObjectIds.get(i).longValue();
		}

		long[] doids = new long[deleteObjectIds.size()];
		for (int i = 0; i != deleteObjectIds.size(); i++) {
			doids[i] = deleteObjectIds.get(i).longValue();
		}

		nativeAcknowledgeServiceFeatureEdits(getHandle(), this.layerIndex,
				sessionId, aids, oids, doids);
	}

	/**
	 * Fills in the table's spatial reference when the query has none and throws when the query
	 * names a different one; nothing is checked while the table has no spatial reference or when
	 * the query is null.
	 */
	private void validateOutSpatialReference(QueryParameters query) {

	    SpatialReference tableSR = this.getSpatialReference();
	    if (tableSR == null || query == null) {
	        return;
        }

        SpatialReference outSR = query.getOutSpatialReference();
	    if (outSR == null) {
	        query.setOutSpatialReference(tableSR);
        } else if (!outSR.equals(tableSR)) {
            throw new IllegalArgumentException(OUT_SR_MISMATCH_MESSAGE);
        }
    }

	/**
	 * Sends the query to the layer's query endpoint and imports the answer into this table's
	 * layer, passing schemaOnly and disposeSourceAfterImport through unchanged. The response
	 * stream is closed even when the import throws.
	 */
	private void populateFromQuery(QueryParameters params, final boolean schemaOnly, final boolean disposeSourceAfterImport) throws IOException {
		InputStream responseStream = null;

		try {
		    QueryInput qi = QueryInput.create(params);

			QueryTask queryTask = new QueryTask(qi, this.getServiceUrl(), this.credentials);

			responseStream = queryTask.execute();
			this.importFeatures(responseStream, this.layerIndex, schemaOnly, disposeSourceAfterImport);
		} finally {
			if (responseStream != null) {
				responseStream.close();
			}
		}
	}


	/**
	 * Asks the service for all fields with "*" when the related query names none; the caller's
	 * parameters object is changed in place.
	 */
	private void ensureOutFields(RelatedQueryParameters params) {
	    if (params == null) {
	        return;
        }

        String[] outFields = params.getOutFields();
	    if (outFields == null || outFields.length == 0) {
	        params.setOutFields(new String[]{"*"});
        }
    }

    /**
     * Same rule as validateOutSpatialReference, checked against the related table instead of this
     * one: a missing out spatial reference is filled in and a different one throws.
     */
    private void validateRelatedSpatialReference(RelatedQueryParameters params, GeodatabaseFeatureServiceTable table) {

        SpatialReference tableSR = table.getSpatialReference();
        if (tableSR == null || params == null) {
            return;
        }

        SpatialReference outSR = params.getOutSpatialReference();

        if (outSR == null) {
            params.setOutSpatialReference(tableSR);
        } else if (!outSR.equals(tableSR)) {
            throw new IllegalArgumentException(RELATED_OUT_SR_MISMATCH_MESSAGE);
        }
    }


	/**
	 * Writes a service answer to a temp JSON file and has native code import it into the layer
	 * numbered tableId, which can be a related table's layer in the shared geodatabase. A null
	 * stream does nothing. The lock keeps imports one at a time, and the stream is closed and the
	 * file deleted in every outcome.
	 */
	private void importFeatures(InputStream inputStream, int tableId,
	                            boolean schemaOnly, boolean disposeSourceAfterImport) throws IOException {
		if (inputStream == null) {
			return;
		}

		File tempFile = null;
		try {
			tempFile = writeTempFile(inputStream, "ContosoFeatures", ".json");

			// lock so only one native call is made at a time
			synchronized (importLock) {
				importFeaturesByFilePath(tempFile.getAbsolutePath(), tableId, schemaOnly,
						disposeSourceAfterImport);
			}

		} finally {

			inputStream.close();
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}

	/**
	 * Records the failure and moves the table to ERRORED. The text keeps the exception message,
	 * class and top stack frame, for example "timeout (java.io.IOException :
	 * Task.run(Task.java:40))"; without a message only the class and frame are kept.
	 */
	private void setErrored(Exception ex) {
		this.initializationError = ex.getMessage() != null
				? ex.getMessage() + " (" + ex.getClass().getName() + " : " +
				ex.getStackTrace()[0].toString() + ")"
				: ex.getClass().getName( ) + " : " + ex.getStackTrace()[0].toString();
		this.status = GeodatabaseFeatureServiceTable.Status.ERRORED;
	}

	private void importFeaturesByFilePath(String filePath, int tableId,
	                                      boolean schemaOnly, boolean disposeSourceAfterImport) {
		// The groupFeatures argument is always true here; schemaOnly and disposeSourceAfterImport
		// come from the caller.
		nativeImportFeaturesByFilePath(getHandle(), tableId, filePath,
				true, schemaOnly, disposeSourceAfterImport);
	}

	/**
	 * Tells whether a query geometry lies within the buffered cache extent. A null geometry or an
	 * empty cache extent gives false, and a geometry in another spatial reference is first
	 * projected into the table's. For example a cache extent of 0..100 in x and y with
	 * bufferFactor 1.2 is tested as -10..110, so an envelope of 5..105 counts as cached.
	 */
	private boolean isGeometryInCache(Geometry geom, SpatialReference geomSR) {
		boolean result = this.cacheExtent != null && !this.cacheExtent.isEmpty() && geom != null;

		if (result) {
			SpatialReference cacheSR = getSpatialReference();
			Geometry tmp = geom;
			if ((geomSR != null) && !geomSR.equals(cacheSR)) {
				tmp = GeometryEngine.project(geom, geomSR, cacheSR);
			}

			result = GeometryEngine.within(tmp, bufferEnvelope(cacheExtent), cacheSR);
		}
		return result;
	}

	/**
	 * Attachment counterpart of collectFeatureIds: the ATTACHMENTID of each added, updated and
	 * deleted map, less one occurrence of each failed id.
	 */
	private ArrayList collectAttachmentIds(List<Long> failedAttachmentIds,
	                                       List<Map<String, Object>> addAttachments,
	                                       List<Map<String, Object>> updateAttachments, List<Map<String, Object>> deleteAttachments) {

		ArrayList attachmentIds = new ArrayList();
		if (addAttachments != null) {
			for (Map<String, Object> aa : addAttachments) {
				attachmentIds.add((Long) aa.get(ATTACHMENT_ID_FIELD));
			}
		}
		if (updateAttachments != null) {
			for (Map<String, Object> ua : updateAttachments) {
				attachmentIds.add((Long) ua.get(ATTACHMENT_ID_FIELD));
			}
		}
		if (deleteAttachments != null) {
			for (Map<String, Object> da : deleteAttachments) {
				attachmentIds.add((Long) da.get(ATTACHMENT_ID_FIELD));
			}
		}
		if (failedAttachmentIds != null) {
			for (Long failedAttachmentId : failedAttachmentIds) {
				attachmentIds.remove(failedAttachmentId);
			}
		}
		return attachmentIds;
	}

	/**
	 * Sends the cached bytes of each updated attachment, recording outcomes exactly as
	 * addAttachments does but with UPDATE errors. An attachment with no cached bytes is skipped
	 * without being counted as failed.
	 */
	@SneakyThrows
	private List updateAttachments(List<Map<String, Object>> attToUpdate, ArrayList localIds, ArrayList<Long> serverIds, ArrayList<Long> failedIds) throws JsonParseException {

		ArrayList<GeodatabaseEditError> attachmentEditErrors = new ArrayList<GeodatabaseEditError>();

		for (Map<String, Object> attToEdit : attToUpdate) {
			Long attachmentId = (Long) attToEdit.get(ATTACHMENT_ID_FIELD);
			Long relObjectId = (Long) attToEdit.get(REL_OBJECTID_FIELD);
			String contentType = (String) attToEdit.get(CONTENT_TYPE_FIELD);
			String attName = (String) attToEdit.get(ATT_NAME_FIELD);
			String relGlobal = (String) attToEdit.get(REL_GLOBALID_FIELD);

			ByteArrayInputStream inputStream = this.retrieveAttachment(relObjectId.longValue(), attachmentId.longValue());
			if (inputStream != null) {
				UpdateAttachmentInput input = new UpdateAttachmentInput(relObjectId.longValue(), attachmentId.longValue(), inputStream, attName, contentType);
				UpdateAttachmentTask task = new UpdateAttachmentTask(input, this.getServiceUrl(), this.credentials);
				FeatureEditResult result = task.updateAttachment();
				if (result == null) {
					failedIds.add(attachmentId);
					continue;
				}
				if ((result != null) && (!result.isSuccess())) {
					GeodatabaseEditError error = new GeodatabaseEditError(
							relObjectId.longValue(), relGlobal,
							result.getObjectId(), result.getGlobalId(),
							GeodatabaseEditError.EditOperation.UPDATE,
							result.getError(), this.layerIndex,
							this.getTableName());
					attachmentEditErrors.add(error);
					failedIds.add(attachmentId);
					continue;
				}
				localIds.add(attachmentId);
				serverIds.add(Long.valueOf(result.getObjectId()));
			}
		}
		return attachmentEditErrors;
	}

	/**
	 * Object id counterpart of queryFeaturesAsync: imports the matching features, then passes the
	 * same query and the listener to the superclass, which answers from the local table.
	 */
	private Future queryIdsAsync(final QueryParameters query, final boolean schemaOnly,
								 final boolean disposeSourceAfterImport, final CallbackListener listener) {
		return SharedExecutors.fixedPool
				.submit(new Runnable() {

					@Override
					public void run() {
						try {
							// fetch from the service into the cache, then answer from the cache
							populateFromQuery(query, schemaOnly, disposeSourceAfterImport);
							GeodatabaseFeatureServiceTable.super.queryIds(query, listener);
						} catch (Exception ex) {
							if (listener != null) {
								listener.onError(ex);
							}
						}
					}
				});
	}

	/**
	 * Creates one uninitialized child table per relationship, sharing this table's base URL,
	 * credentials and Geodatabase and taking the resolved request mode. The mode can be set
	 * because a new table is still UNINITIALIZED; queryRelated initializes each child on first
	 * use.
	 */
	private void createRelatedTables() {
		if ((this.relationships == null) || (this.relationships.size() == 0)) {
			return;
		}

		for (Relationship r : this.relationships) {
			GeodatabaseFeatureServiceTable table = new GeodatabaseFeatureServiceTable(
					this.baseUrl, this.credentials,
					r.getRelatedTableId(),
					this.geodatabase);

			table.setFeatureRequestMode(this.featureRequestMode);
			r.setRelatedTable(table);
		}
	}

	/**
	 * Same array conversion and pairing rule as acknowledgeFeatureEdits, sent to the native
	 * attachment upload session.
	 */
	private void acknowledgeAttachmentEdits(long sessionId,
	                                        List<Long> addGlobalIds, List<Long> addObjectIds,
	                                        List<Long> deleteObjectIds) {
		long[] aids = new long[addGlobalIds.size()];
		long[] oids = new long[addObjectIds.size()];
		for (int i = 0; i != addGlobalIds.size(); i++) {
			aids[i] = addGlobalIds.get(i).longValue();
			oids[i] = addObjectIds.get(i).longValue();
		}

		long[] doids = new long[deleteObjectIds.size()];
		for (int i = 0; i != deleteObjectIds.size(); i++) {
			doids[i] = deleteObjectIds.get(i).longValue();
		}

		nativeAcknowledgeServiceAttachmentEdits(getHandle(), this.layerIndex, sessionId, aids, oids, doids);
	}

	/**
	 * Answers from the local table only when the query geometry lies in the buffered cache extent
	 * and either there is no where clause or no out fields are set. A query without a geometry is
	 * never served from the cache, so in ON_INTERACTION_CACHE mode it always goes to the service
	 * first.
	 */
	private boolean canServeFromCache(QueryParameters query) {
		boolean result = false;

		if ((query != null) && isGeometryInCache(query.getGeometry(), query.getInSpatialReference())) {
			if (!TextUtil.isNotEmpty(query.getWhere())) {
				// no where clause
				result = true;
			} else {
				// a where clause is only served from the cache when no out fields are set
				if ((this.outFields == null) || (this.outFields.length == 0)) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Deletes each attachment with its own request and records every result returned for it: a
	 * refused one adds a DELETE error and the attachment id to failedIds, a success adds the
	 * attachment id to localIds and the result's object id to serverIds.
	 */
	@SneakyThrows
	final List deleteAttachments(List<Map<String, Object>> attToDelete, ArrayList localIds, ArrayList<Long> serverIds, ArrayList<Long> failedIds) throws JsonParseException {
		ArrayList<GeodatabaseEditError> attachmentEditErrors = new ArrayList<GeodatabaseEditError>();

		for (Map<String, Object> attToEdit : attToDelete) {
			Long attachmentId = (Long) attToEdit.get(ATTACHMENT_ID_FIELD);
			Long relObjectId = (Long) attToEdit.get(REL_OBJECTID_FIELD);
			String relGlobal = (String) attToEdit.get(REL_GLOBALID_FIELD);

			AttachmentsInput input = new AttachmentsInput();
			input.setAttachmentIds(new long[] { attachmentId.longValue() });
			input.setObjectId(relObjectId.longValue());

			DeleteAttachmentTask task = new DeleteAttachmentTask(input, this.getServiceUrl(), this.credentials);

			List<FeatureEditResult> results = task.deleteAttachment();
			for (FeatureEditResult result : results) {
				if (!result.isSuccess()) {

					GeodatabaseEditError error = new GeodatabaseEditError(relObjectId.longValue(), relGlobal,
							result.getObjectId(), result.getGlobalId(),
							GeodatabaseEditError.EditOperation.DELETE,
							result.getError(), this.layerIndex,
							this.getTableName());
					attachmentEditErrors.add(error);
					failedIds.add(attachmentId);
				} else {
					localIds.add(attachmentId);
					serverIds.add(Long.valueOf(result.getObjectId()));
				}
			}

		}

		return attachmentEditErrors;
	}

	/**
	 * A mode set by the caller is kept. UNDEFINED becomes ON_INTERACTION_CACHE for a "Feature
	 * Layer" and MANUAL_CACHE for a "Table"; any other type leaves it UNDEFINED, and the exception
	 * thrown then fails initialization.
	 */
	private void resolveFeatureRequestMode() {
		String type = this.layerServiceInfo.getType();

		if ((this.featureRequestMode == GeodatabaseFeatureServiceTable.FeatureRequestMode.UNDEFINED) && FEATURE_LAYER_TYPE.equals(type))
			this.featureRequestMode = GeodatabaseFeatureServiceTable.FeatureRequestMode.ON_INTERACTION_CACHE;
		else if ((this.featureRequestMode == GeodatabaseFeatureServiceTable.FeatureRequestMode.UNDEFINED) && TABLE_TYPE.equals(type)) {
			this.featureRequestMode = GeodatabaseFeatureServiceTable.FeatureRequestMode.MANUAL_CACHE;
		}
		if (this.featureRequestMode == GeodatabaseFeatureServiceTable.FeatureRequestMode.UNDEFINED) {
			throw new IllegalStateException(REQUEST_MODE_INIT_FAILED_MESSAGE);
		}
	}

	//</editor-fold>

	//<editor-fold desc="Package-private">

	String buildNotInClause(long[] objectIds) {
		// Builds a where clause that excludes ids the caller already has, or returns null so the
		// query carries no where clause. Only the first 2000 ids are used. For example ids {3, 7,
		// 9} with object ID field OBJECTID give "OBJECTID NOT IN (3,7,9)", a single id 5 skips the
		// loop and gives "OBJECTID NOT IN (5)", and 2500 ids list only the first 2000.
		if ((objectIds == null) || (objectIds.length == 0)) {
			return null;
		}

		StringBuilder builder = new StringBuilder();
		builder.append(getObjectIdField()).append(" NOT IN (");
		int length = objectIds.length < 2000 ? objectIds.length : 2000;
		for (int i = 0; i < length - 1; i++) {
			builder.append(objectIds[i] + ",");
		}
		// The last id is appended outside the loop so no comma comes before the closing
		// parenthesis.
		builder.append(objectIds[(length - 1)]).append(")");
		return builder.toString();
	}

	//</editor-fold>

	//<editor-fold desc="Public">

	public Future applyAttachmentEdits(final CallbackListener listener) {
		// The pending adds, updates and deletes are read from native code on the calling thread
		// before the session starts; the worker sends these lists.
		final List<Map<String, Object>> attToAdd = getAddedAttachments(); final List<Map<String, Object>> attToUpdate = getUpdatedAttachments(); final List<Map<String, Object>> attToDelete = getDeletedAttachments();

		// A session id of -1 means no upload session; the worker still sends the edits but skips
		// every acknowledgement.
		final long sessionId = nativeStartUploadAttachments(this.getHandle(), this.layerIndex);

		try {
			return SharedExecutors.boundedPool
					.submit(new Runnable() {
						@Override
						public void run() {
							boolean acknowledged = false;
							try {
								ArrayList<GeodatabaseEditError> attachmentErrors = new ArrayList<GeodatabaseEditError>();

								ArrayList<Long> localIds = new ArrayList<Long>();
								ArrayList<Long> serverIds = new ArrayList<Long>();
								ArrayList<Long> failedIds = new ArrayList<Long>();

								// Adds, updates and deletes run in that order and append to the
								// same three lists, so one acknowledgement covers all of them.
								List<GeodatabaseEditError> addErrors = addAttachments(attToAdd, localIds, serverIds, failedIds);
								if ((addErrors != null) && (!addErrors.isEmpty())) {
									attachmentErrors.addAll(addErrors);
								}

								List<GeodatabaseEditError> updateErrors = updateAttachments(attToUpdate, localIds, serverIds, failedIds);
								if ((updateErrors != null) && (!updateErrors.isEmpty())) {
									attachmentErrors.addAll(updateErrors);
								}

								List<GeodatabaseEditError> deleteErrors = deleteAttachments(attToDelete, localIds, serverIds, failedIds);
								if ((deleteErrors != null) && (!deleteErrors.isEmpty())) {
									attachmentErrors.addAll(deleteErrors);
								}

								if (sessionId != -1L) {
									acknowledgeAttachmentEdits(sessionId, localIds, serverIds, failedIds);
									// Marks the session as done so an exception thrown afterwards,
									// for example by the listener, does not acknowledge it a
									// second time with every id failed.
									acknowledged = true;
								}
								if (listener != null) {
									listener.onCallback(attachmentErrors);
								}
							} catch (Exception ex) {
								if (!acknowledged && (sessionId != -1L)) {
									acknowledgeAttachmentEdits(sessionId, new ArrayList(), new ArrayList(), collectAttachmentIds(null, attToAdd, attToUpdate, attToDelete));
								}
								if (listener != null) {
									listener.onError(ex);
								}
							}
						}
					});
		} catch (RejectedExecutionException ex) {
			// On rejection nothing was sent, so every pending attachment id is reported failed;
			// the listener gets onError and then onCallback(null), and the method returns null.
			acknowledgeAttachmentEdits(sessionId,
					new ArrayList(), new ArrayList(), collectAttachmentIds(null, attToAdd,
							attToUpdate, attToDelete));
			if (listener != null) {
				listener.onError(ex);
				listener.onCallback(null);
			}
		}
		return null;
	}

	/**
	 * Apply edits back to the service, using the CallbackListener to retrieve
	 * asynchronous updates.
	 * @param listener receives the edit errors, or the failure
	 * @return null if cannot create task or Future result if task is under
	 * execution.
	 */
	public Future applyEdits(
	        CallbackListener listener) {
		// The pending edits are read and the upload session opened on the calling thread before
		// the task is queued.
		return applyFeatureEdits(getAddedFeatures(),
				getUpdatedFeatures(),
				getDeletedFeatures(), listener);
	}

	/**
	 * Empty the internal cache, deleting all rows from the table.
	 */
	public void clearCache() {
		// Deletes every row of this layer in the local geodatabase; the tracked cache extent is
		// left as it is, which refreshFeatures relies on to refetch the same area.
		nativeDeleteAllRows(this.getHandle(), this.layerIndex, true);
	}

	/**
	 * Disposes the underlying geodatabase. Calling this more than once has
	 * no further effect.
	 */
	public void dispose() {
		// Related tables made by createRelatedTables hold the same Geodatabase, so disposing any
		// of them disposes the shared database for all of them.
		if (!this.disposed) {
			this.disposed = true;
			if (this.geodatabase != null) {
				this.geodatabase.dispose();
			}
		}
	}

	/**
	 * Asynchronously fetches features from the service into the cache. A
	 * given extent, {xmin, ymin, xmax, ymax}, becomes the tracked cache
	 * extent; the given object IDs are excluded from the request.
	 * @return null if the task cannot be submitted
	 */
	public Future fetchFeatures(final long[] objectIDs, final double[] envelope, double bufferFactor) {
		// A non-null envelope must hold exactly four values in xmin, ymin, xmax, ymax order; a
		// null envelope fetches without a spatial filter and leaves the tracked extent unchanged.
		if ((envelope != null) && (envelope.length != 4)) {
			throw new IllegalArgumentException(INVALID_EXTENT_MESSAGE);
		}
		// The tracked extent is updated before the request runs and is cleared again if the fetch
		// fails with an IOException.
		synchronized (this.cacheExtent) {
			if (envelope != null) {
				// refresh the cached envelope
				this.cacheExtent.setCoords(envelope[0], envelope[1], envelope[2],
						envelope[3]);
			}
		}
		try {
			// The request runs on the bounded pool; when the pool rejects it, null is returned and
			// the tracked extent keeps the value set above.
			return SharedExecutors.boundedPool.submit(new Runnable() {

				@Override
				public void run() {
					try {
						QueryParameters query = new QueryParameters();
						if (envelope != null) {
							// The request covers the envelope grown by bufferFactor, the same area
							// isGeometryInCache later accepts as cached.
							query.setGeometry(bufferEnvelope(new Envelope(envelope[0], envelope[1], envelope[2], envelope[3])));
							query.setInSpatialReference(getSpatialReference());
						}
						// Ids the caller already holds are excluded; null ids give a null where
						// clause and no attribute filter.
						query.setWhere(buildNotInClause(objectIDs));
						query.setOutSpatialReference(getSpatialReference());
						checkOutFields(query);

						// IOExceptions clear the tracked extent below; other exceptions end the task and
						// surface only through the returned Future.
						populateFromQuery(query, false, false);
					} catch (IOException e) {
						// there is no listener to report the failure to
						if (envelope != null) {
							synchronized (cacheExtent) {
								// NaN coordinates undo the extent stored before the request, so
								// the failed area is not kept as the tracked extent.
								cacheExtent.setCoords(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
							}
						}
					}
				}
			});
		} catch (RejectedExecutionException cancel) {
			return null;
		}
	}

	@Override
	protected void finalize( ) throws Throwable {
		// Garbage collection of the table disposes its Geodatabase through dispose, which does
		// nothing if dispose already ran.
		super.finalize();
		dispose();
	}

	/**
	 * List of new attachments, one map of attachment attributes per
	 * attachment.
	 * @return List<Map<String, Object>>
	 */
	protected List getAddedAttachments() {
		// Native JSON for attachments added locally and not yet sent; parseAttachmentInfos decides
		// the null and empty cases.
		String result = nativeGetInsertedAttachmentJSONMap(getHandle(), layerIndex);

		return parseAttachmentInfos(result);
	}

	/**
	 * Gets the buffer factor applied to the cache extent when checking
	 * whether a query can be answered from the cache. Values greater than 1
	 * enlarge the extent.
	 * @return double
	 */
	public double getBufferFactor() {
		return this.bufferFactor;
	}

	/**
	 * Gets the feature service definition expression which is set on this
	 * table.
	 * @return String - definition expression
	 */
	public String getDefinitionExpression() {
		return this.definitionExpression;
	}

	/**
	 * List of deleted attachments, one map of attachment attributes per
	 * attachment.
	 * @return List<Map<String, Object>>
	 */
	protected List getDeletedAttachments() {
		String result = nativeGetDeletedAttachmentJSONMap(getHandle(), layerIndex);

		return parseAttachmentInfos(result);
	}

	@Override
	public Envelope getExtent() {
		// Null before initialization and for a layer whose service info has no extent.
		return this.serviceExtent;
	}

	/**
	 * Gets the feature request mode for this table. The request mode defines
	 * what type of data to retrieve and how it is synced.
	 * @return FeatureRequestMode
	 */
	public GeodatabaseFeatureServiceTable.FeatureRequestMode getFeatureRequestMode() {
		return this.featureRequestMode;
	}

	/**
	 * Get the initialization error or null if no error occurred.
	 * @return String
	 */
	public String getInitializationError() {
		return this.initializationError;
	}

	/**
	 * Get the list of out fields set to be returned in the query.
	 * @return String[]
	 */
	public String[] getOutFields() {
		return this.outFields;
	}

	public String getServiceUrl() {
		// For example a base URL ending in /FeatureServer with layer index 3 gives
		// .../FeatureServer/3; every task and attachment URL in this class starts from this value.
		return this.baseUrl + "/" + this.layerIndex;
	}

	@Override
	public SpatialReference getSpatialReference() {
		// Before initialization this is the requested spatial reference, possibly null; afterwards
		// the value the superclass reports for the initialized layer.
		if (this.status == GeodatabaseFeatureServiceTable.Status.INITIALIZED) {
			return super.getSpatialReference();
		}
		return this.spatialReference;
	}

	/**
	 * Returns the status of the table.
	 * @return Status
	 */
	public GeodatabaseFeatureServiceTable.Status getStatus() {
		return this.status;
	}

	/**
	 * List of updated attachments, one map of attachment attributes per
	 * attachment.
	 * @return List&lt;Map&lt;String, Object&gt;&gt; the string map of updated attachment info
	 */
	protected List getUpdatedAttachments() {
		String result = nativeGetUpdatedAttachmentJSONMap(getHandle(), layerIndex);

		return parseAttachmentInfos(result);
	}

	/**
	 * Synchronously initialize the table for use. Only a table in the
	 * UNINITIALIZED state is initialized; otherwise the current status is
	 * returned.
	 * @return A Status to indicate the result of the initialization
	 * operation
	 */
	public GeodatabaseFeatureServiceTable.Status initialize() {
		// Not synchronized: two concurrent calls both pass this check, doInitialize's flag lets
		// only one do the work, and the other can return UNINITIALIZED while the first is still
		// running.
		if (this.status == GeodatabaseFeatureServiceTable.Status.UNINITIALIZED) {
			try {
				doInitialize();
			} catch (Exception ex) {
				// Any failure, including the IllegalStateException for missing layer info or an
				// unresolved request mode, becomes ERRORED with its text available from
				// getInitializationError.
				setErrored(ex);
			}
		}

		return this.status;
	}

	/**
	 * Asynchronously initialize the table for use. Note that you must set
	 * the feature request mode before calling this method.
	 * @param listener receives the resulting status
	 * @return the task Future.
	 */
	public Future initialize(final CallbackListener listener) {

		// Runs initialize on the fixed pool and passes the resulting status, ERRORED included, to
		// onCallback. The catch is reached only when onCallback throws; the table is then marked
		// ERRORED and onError is called as well.
		return SharedExecutors.fixedPool
				.submit(new Runnable() {
					@Override
					public void run() {
						try {
							GeodatabaseFeatureServiceTable.Status result = initialize();

							if (listener != null) {
								listener.onCallback(result);
							}
						} catch (Exception ex) {
							setErrored(ex);
							if (listener != null) {
								listener.onError(ex);
							}
						}
					}
				});
	}

	/**
	 * Is service usingAdvancedSymbols during requests.
	 * @return boolean true is service will use advanced symbols
	 */
	public boolean isUsingAdvancedSymbols() {
		return this.usingAdvancedSymbols;
	}

	/**
	 * Looks up the object ID in the table; throws if no feature matches.
	 * @param objectId the object ID number to search for
	 */
	public long lookupObjectID(long objectId) {
		// Asks native code which of the given ids exist and returns the first one reported; a null
		// or empty answer means no feature matched.
		long[] check = nativeCheckIDs(getHandle(), layerIndex, new long[] { objectId });
		if ((check == null) || (check.length == 0)) {
			throw new IllegalArgumentException("Object ID does not match a feature in the table.");
		}
		return check[0];
	}

	native void nativeAcknowledgeServiceAttachmentEdits(long geodatabaseHandle, int layerIndex, long sessionId, long[] addGlobalIds, long[] addObjectIds, long[] deletedObjectIds);

	native void nativeAcknowledgeServiceFeatureEdits(long geodatabaseHandle, int layerIndex, long sessionId, long[] addGlobalIds, long[] addObjectIds, long[] deletedObjectIds);

	native void nativeDeleteAllRows(long geodatabaseHandle, int tableIndex, boolean restoreCorruptDbIfFailed);

	native boolean nativeFeatureHasNoAttachments(long geodatabaseHandle, int tableIndex, long objectID);

	native String nativeGetDeletedAttachmentJSONMap(long geodatabaseHandle, int tableIndex);

	native String nativeGetInsertedAttachmentJSONMap(long geodatabaseHandle, int tableIndex);

	native String nativeGetUpdatedAttachmentJSONMap(long geodatabaseHandle, int tableIndex);

	native void nativeImportAttachmentByFilePath(long geodatabaseHandle, int tableIndex, long sessionId, long objectId, String filePath);

	native void nativeImportAttachmentInfosByFilePath(long geodatabaseHandle, int tableIndex, long sessionId, String filePath);

	native void nativeImportFeaturesByFilePath(long geodatabaseHandle, int tableIndex, String filePath, boolean groupFeatures, boolean schemaOnly, boolean disposeSourceAfterImport);

	/**
	 * Both start calls return a session id; applyAttachmentEdits treats -1 from the attachment
	 * call as no session.
	 */
	native long nativeStartUploadAttachments(long geodatabaseHandle, int tableIndex);

	native long nativeStartUploadFeatures(long geodatabaseHandle, int tableIndex);

	/**
	 * Asynchronously populate the internal cache of the table from the
	 * service.<br>
	 * Note: this method can only be called if the feature request model equals
	 * FeatureRequestMode.MANUAL_CACHE.
	 * @param query used to define what data to cache from the service
	 * @param schemaOnly sets if only the schema will be populated in the
	 * cache
	 * @param listener CallbackListener when done or error
	 * @return Future of the submitted task
	 */
	public Future populateFromService(final QueryParameters query,
	                                  final boolean schemaOnly, final CallbackListener listener) {

		// These checks run on the calling thread in this order and throw there: null query,
		// statistics query, table not INITIALIZED, mode other than MANUAL_CACHE.
		if (query == null) {
			throw new IllegalArgumentException(NULL_QUERY_PARAMETER_MESSAGE);
		}
		if (isAggregateQuery(query)) {
			throw new IllegalArgumentException(STATISTICS_WITH_POPULATE_MESSAGE);
		}
		if (this.status != GeodatabaseFeatureServiceTable.Status.INITIALIZED) {
			throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
		}
		if (this.featureRequestMode != GeodatabaseFeatureServiceTable.FeatureRequestMode.MANUAL_CACHE) {
			throw new IllegalStateException(POPULATE_MODE_MESSAGE);
		}

		// Whatever out spatial reference the caller set is replaced by the table's.
		query.setOutSpatialReference(getSpatialReference());
		checkOutFields(query);

		return SharedExecutors.boundedPool
				.submit(new Runnable() {
					@Override
					public void run() {
						try {
							InputStream responseStream = null;
							try {
								QueryInput qi = QueryInput.create(query);
								QueryTask queryTask = new QueryTask(qi, getServiceUrl(), credentials);

								responseStream = queryTask.execute();

								// Imports into this table's layer with the caller's schemaOnly
								// flag and disposeSourceAfterImport false.
								importFeatures(responseStream, layerIndex, schemaOnly, false);
							} finally {
								if (responseStream != null) {
									responseStream.close();
								}
							}

							if (listener != null) {
								// The listener receives the envelope of the query geometry as the
								// populated area, or null when the query had no geometry.
								Envelope result = null;
								if (query.getGeometry() != null) {
									result = new Envelope();
									query.getGeometry().queryEnvelope(result);
								}
								listener.onCallback(result);
							}
						} catch (Exception ex) {
							if (listener != null) {
								listener.onError(ex);
							}
						}
					}
				});
	}

	/**
	 * Asynchronously query attachment descriptions for the specified object id
	 * @param featureObjectId long
	 * @param listener CallbackListener
	 * @return the task Future, or null if the task cannot be submitted
	 */
	@Override
	public Future queryAttachmentInfos(final long featureObjectId, final CallbackListener callback) {
		// Returns the task Future, or null when the fixed pool rejects the task, in which case the
		// listener is never called.
		try {
			return SharedExecutors.fixedPool
					.submit(new Callable() {
					   final GeodatabaseFeatureServiceTable table = GeodatabaseFeatureServiceTable.this;
					   final long objectId = featureObjectId;
					   final CallbackListener listener = callback;

					   public List fetchAttachmentInfos() {
					      try {
					         // keeps the InterruptedException handler legal; callees may throw it without declaring it
					         if(false) {
					            throw (InterruptedException)null;
					         }

					         List infos;
					         // When the native check returns true an empty list is answered
					         // without any request; otherwise the local attachment table is
					         // consulted.
					         if(this.table.nativeFeatureHasNoAttachments(this.table.getHandle(), this.table.layerIndex, this.objectId)) {
					            infos = new ArrayList();
					         } else {
					            infos = this.table.queryAttachmentInfos(this.objectId);
					         }

					         List result;
					         // A null from queryAttachmentInfos leads to a download, importAttachmentInfos on the stream, then a
					         // second query.
					         if(infos != null) {
					            if(this.listener != null) {
					               this.listener.onCallback(infos);
					            }

					            result = infos;
					         } else {
					            AttachmentsInput input = new AttachmentsInput();
					            input.setObjectId(this.objectId);
					            DownloadAttachmentTask task = new DownloadAttachmentTask(input, this.table.getServiceUrl(), this.table.credentials);
					            // An interrupt before the download returns null without calling
					            // the listener.
					            if(Thread.currentThread().isInterrupted()) {
					               return null;
					            }

					            InputStream stream = task.download();
					            this.table.importAttachmentInfos(this.objectId, stream);
					            infos = this.table.queryAttachmentInfos(this.objectId);
					            if(this.listener != null) {
					               this.listener.onCallback(infos);
					            }

					            result = infos;
					         }

					         return result;
					      } catch (InterruptedException e) {
					         // Restores the interrupt flag so the pool thread still sees the
					         // cancellation; the listener is not called and the Future yields
					         // null.
					         Thread.currentThread().interrupt();
					      } catch (InterruptedIOException e) {
					         if(e.getCause() instanceof InterruptedException) {
					            Thread.currentThread().interrupt();
					         }
					      } catch (Exception e) {
					         // Any other failure reaches the listener as onError followed by
					         // onCallback(null).
					         if(this.listener != null) {
					            this.listener.onError(e);
					            this.listener.onCallback((Object)null);
					         }
					      }

					      return null;
					   }

					   @Override
					   public Object call() {
					      return this.fetchAttachmentInfos();
					   }
					});
		} catch (RejectedExecutionException cancel) {
		}
		return null;
	}

	@Override
	public Future queryFeatures(QueryParameters query, final CallbackListener listener)
	{
		// Throws on the calling thread unless INITIALIZED; the query's out spatial reference is
		// then replaced by the table's and its out fields adjusted by checkOutFields before the
		// mode decides where the answer comes from.
		if (this.status != GeodatabaseFeatureServiceTable.Status.INITIALIZED) {
			throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
		}

        query.setOutSpatialReference(getSpatialReference());
		checkOutFields(query);

		Future result = null;
		switch (this.featureRequestMode) {
			case MANUAL_CACHE:
				// manual cache - check geodatabase table only
				result = super.queryFeatures(query, listener);
				break;
			case ON_INTERACTION_CACHE:
				// on interaction cache - check cached first then request remote
				if (canServeFromCache(query)) {
					result = super.queryFeatures(query, listener);
				} else {
					// Not covered by the cache: fetch into the cache first, then answer locally
					// with both import flags false.
					result = queryFeaturesAsync(query, false, false, listener);
				}
				break;
			case ON_INTERACTION_NO_CACHE:
				// on interaction no cache - request remote
				result = queryFeaturesAsync(query, true, true, listener);
				break;
			case UNDEFINED:
			default:
				// UNDEFINED cannot remain after a successful initialization, because
				// resolveFeatureRequestMode throws on it.
				throw new UnsupportedOperationException(String.format(UNSUPPORTED_MODE_MESSAGE, this.featureRequestMode));
		}

		return result;
	}

	@Override
	public Future queryIds(QueryParameters query, final CallbackListener listener) {

		// Same checks and mode dispatch as queryFeatures, answering with object ids.
		if (this.status != GeodatabaseFeatureServiceTable.Status.INITIALIZED) {
			throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
		}

        query.setOutSpatialReference(getSpatialReference());
        checkOutFields(query);

		Future result = null;
		switch (this.featureRequestMode) {
			case MANUAL_CACHE:
				// manual cache - check geodatabase table only
				result = super.queryIds(query, listener);
				break;
			case ON_INTERACTION_CACHE:
				// on interaction cache - check cached first then request remote
				if (canServeFromCache(query)) {
					result = super.queryIds(query, listener);
				} else {
					result = queryIdsAsync(query, false, false, listener);
				}
				break;
			case ON_INTERACTION_NO_CACHE:
				// on interaction no cache - request remote
				result = queryIdsAsync(query, true, true, listener);
				break;
			case UNDEFINED:
			default:
				throw new UnsupportedOperationException(String.format(UNSUPPORTED_MODE_MESSAGE, this.featureRequestMode));
		}

		return result;
	}

	@Override
	public Future queryRelated(final RelatedQueryParameters query, final CallbackListener listener) {

		// Throws on the calling thread unless INITIALIZED; the related table is found and prepared
		// on the pool thread, so those failures reach onError.
		if (this.status != GeodatabaseFeatureServiceTable.Status.INITIALIZED) {
			throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
		}

        // Fills in "*" out fields on the caller's parameters object before the task runs.
        ensureOutFields(query);

		return SharedExecutors.fixedPool
				.submit(new Runnable() {
					@Override
					public void run() {
						try {
							GeodatabaseFeatureServiceTable relatedTable = null;
							// Picks the relationship whose id matches the query; an unknown id
							// leaves relatedTable null and ends in the missing-table error.
							if (relationships != null) {
								for (Relationship relationship : relationships) {
									if (relationship.getId() == query.getRelationshipId()) {
										relatedTable = (GeodatabaseFeatureServiceTable) relationship.getRelatedTable();
										break;
									}
								}
							}
							if (relatedTable == null) {
								throw new IllegalStateException(RELATED_TABLE_MISSING_MESSAGE);
							}
							// The related table is initialized on first use; a second call returns
							// its existing status, and an ERRORED child stays ERRORED.
							if (relatedTable.initialize() != GeodatabaseFeatureServiceTable.Status.INITIALIZED) {
								throw new IllegalStateException(RELATED_TABLE_INIT_FAILED_MESSAGE);
							}

                            validateRelatedSpatialReference(query, relatedTable);

							// The related records are imported into the related table's layer, and
							// the map keyed by this table's object ids goes to the listener; a
							// null map means the service gave no response.
							Map<Long, GeodatabaseFeatureTable.GeodatabaseFeatureResult> f = queryRelatedRecords(
							        query,
									relatedTable, false, false);
							if (listener != null) {
								listener.onCallback(f);
							}
						} catch (Exception ex) {
							if (listener != null) {
								listener.onError(ex);
							}
						}
					}
				});
	}

	/**
	 * Asynchronously refresh the table. This means it will clear all the
	 * current features in the table, and then reload the features using the
	 * previous extent, if applicable.
	 */
	public void refreshFeatures() {
		// The cache is cleared synchronously, then the last tracked extent is refetched with no
		// ids excluded and a buffer factor argument of 0. When the tracked extent is empty only
		// the clear happens.
		clearCache();

		synchronized (this.cacheExtent) {
			// Holding the cacheExtent lock while fetchFeatures takes it again works because Java
			// monitors are reentrant.
			if (!(this.cacheExtent.isEmpty())) {
				fetchFeatures(null, new double[] {
						this.cacheExtent.getXMin(), this.cacheExtent.getYMin(), this.cacheExtent.getXMax(),
						this.cacheExtent.getYMax() }, 0);
			}
		}
	}

	@Override
	public Future retrieveAttachment(final long featureObjectId, final long attachmentID, final CallbackListener callback)
	{
		// Answers from the local cache when the bytes are there; otherwise downloads them, imports
		// them and reads them back from the cache. Returns null when the fixed pool rejects the
		// task, and the listener is then never called.
		try {
			return SharedExecutors.fixedPool
					.submit(new Callable() {
					   final GeodatabaseFeatureServiceTable table = GeodatabaseFeatureServiceTable.this;
					   final long objectId = featureObjectId;
					   final long attachmentId = attachmentID;
					   final CallbackListener listener = callback;

					   public InputStream fetchAttachment() {
					      try {
					         // keeps the InterruptedException handler legal; callees may throw it without declaring it
					         if(false) {
					            throw (InterruptedException)null;
					         }

					         ByteArrayInputStream cached = this.table.retrieveAttachment(this.objectId, this.attachmentId);
					         InputStream result;
					         if(cached != null) {
					            if(this.listener != null) {
					               this.listener.onCallback(cached);
					            }

					            result = cached;
					         } else {
					            // Builds serviceUrl/objectId/attachments/attachmentId, for example
					            // .../FeatureServer/3/12/attachments/5, with f=json as the only
					            // parameter.
					            StringBuilder url = (new StringBuilder(this.table.getServiceUrl())).append('/').append(this.objectId).append("/attachments/").append(this.attachmentId);
					            HashMap params = new HashMap();
					            params.put("f", "json");
					            if(Thread.currentThread().isInterrupted()) {
					               return null;
					            }

					            // The credentials are wrapped in an AuthContext for the service
					            // URL before the stream is opened.
					            InputStream stream = HttpRequestHandler.openStreamWithCredentials(url.toString(), params, AuthContext.create(this.table.getServiceUrl(), this.table.credentials));
					            this.table.importAttachment(this.objectId, this.attachmentId, stream);
					            // Read back through retrieveAttachment after importAttachment, so both paths hand out a
					            // ByteArrayInputStream from the same source.
					            ByteArrayInputStream downloaded = this.table.retrieveAttachment(this.objectId, this.attachmentId);
					            if(this.listener != null) {
					               this.listener.onCallback(downloaded);
					            }

					            result = downloaded;
					         }

					         return result;
					      } catch (InterruptedException e) {
					         Thread.currentThread().interrupt();
					      } catch (InterruptedIOException e) {
					         if(e.getCause() instanceof InterruptedException) {
					            Thread.currentThread().interrupt();
					         }
					      } catch (Exception e) {
					         if(this.listener != null) {
					            this.listener.onError(e);
					            this.listener.onCallback((Object)null);
					         }
					      }

					      return null;
					   }

					   @Override
					   public Object call() {
					      return this.fetchAttachment();
					   }
					});
		} catch (RejectedExecutionException cancel) {
		}
		return null;
	}

	/**
	 * Sets the buffer factor applied to the cache extent when checking
	 * whether a query can be answered from the cache. Values greater than 1
	 * enlarge the extent.
	 * @param bufferFactor the buffer factor
	 */
	public void setBufferFactor(double bufferFactor) {
		// No range check; values of 1 or below leave the buffered extent equal to the cache
		// extent.
		this.bufferFactor = bufferFactor;
	}

	/**
	 * Sets the feature service definition expression which is set on this
	 * table.
	 * @param definitionExpression - definition expression
	 */
	public void setDefinitionExpression(String definitionExpression) {
		this.definitionExpression = definitionExpression;
	}

	/**
	 * Sets the feature request mode for this table. The request mode defines
	 * what type of data to retrieve and how it is synced. The table
	 * must be in the UNINITIALIZED state in order to set the request mode.
	 * @param requestMode - feature request mode for this table
	 */
	public void setFeatureRequestMode(GeodatabaseFeatureServiceTable.FeatureRequestMode requestMode) {
		// An ERRORED table refuses the change as well, since only UNINITIALIZED passes.
		if (this.status != GeodatabaseFeatureServiceTable.Status.UNINITIALIZED) {
			throw new IllegalStateException(FEATURE_REQUEST_MODE_LOCKED_MESSAGE);
		}

		this.featureRequestMode = requestMode;
	}

	/**
	 * Set the list of out fields to be returned in the query. The Object ID
	 * field is added automatically unless it or "*" is already listed.
	 * @param outFields String[]
	 */
	public void setOutFields(String[] outFields) {
		// Only allowed once INITIALIZED, because the object ID field name comes from the layer
		// schema read during initialization.
		if (this.status != GeodatabaseFeatureServiceTable.Status.INITIALIZED) {
			throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
		}

		// A null or empty array clears the out fields, which lets queries with a where clause be
		// served from the cache again.
		if (outFields == null || outFields.length == 0) {
			this.outFields = null;
		} else {
			List<String> fieldsList = new ArrayList<String>();

			for (String field : outFields) {
				// Names are trimmed; for example [" NAME ", "TYPE"] with object ID field OBJECTID
				// becomes [NAME, TYPE, OBJECTID], while ["*"] stays as it is.
				fieldsList.add(field.trim());
			}

			String oidField = getObjectIdField();
			if (TextUtil.isNotEmpty(oidField)) {
				if (!fieldsList.contains(oidField) && !fieldsList.contains("*")) {
					fieldsList.add(oidField);
				}
			}

			String[] attributeFieldsArray = fieldsList.toArray(new String[0]);
			this.outFields = attributeFieldsArray;
		}
	}

	/**
	 * Sets the spatial reference of the table. The table must be in the
	 * UNINITIALIZED state in order to change the spatial reference.
	 * @param spatialReference - the spatial reference of the table
	 */
	public void setSpatialReference(SpatialReference spatialReference) {
		if (this.status != GeodatabaseFeatureServiceTable.Status.UNINITIALIZED) {
			throw new IllegalStateException(SPATIAL_REFERENCE_LOCKED_MESSAGE);
		}

		this.spatialReference = spatialReference;
	}

	/**
	 * Set the feature requests to use advanced symbology. It can only be
	 * called before the table is initialized.
	 * @param usingAdvancedSymbols when possible fetch advanced symbols
	 */
	public void setUsingAdvancedSymbols(boolean usingAdvancedSymbols) {
		// Only the INITIALIZED status is refused here, unlike the request mode and spatial
		// reference setters, which refuse every status but UNINITIALIZED.
		if (this.status == GeodatabaseFeatureServiceTable.Status.INITIALIZED) {
			throw new RuntimeException("Cannot set this property once the GeodatabaseFeatureServiceTable is initialized");
		}

		this.usingAdvancedSymbols = usingAdvancedSymbols;
	}
	//</editor-fold>

	/**
	 * The state of a table: not yet initialized, ready for use, or failed to initialize.
	 */
	public enum Status {
		UNINITIALIZED, INITIALIZED, ERRORED
	}

	/**
	 * How features come from the service: only when populateFromService asks (MANUAL_CACHE), as
	 * the map asks and kept in the cache (ON_INTERACTION_CACHE), or as the map asks and not kept
	 * (ON_INTERACTION_NO_CACHE). UNDEFINED lets initialization choose from the layer's type.
	 */
	public enum FeatureRequestMode {
		UNDEFINED, MANUAL_CACHE, ON_INTERACTION_CACHE, ON_INTERACTION_NO_CACHE
	}

	/**
	 * Sends a table's feature adds, updates and deletes in one applyEdits request.
	 */
	static class FeatureServiceTask {
	   /**
	    * The table supplies the object ID field, spatial reference, service URL and credentials;
	    * the three lists are kept as the references passed in.
	    */
	   final GeodatabaseFeatureServiceTable table;
	   final List addedFeatures;
	   final List updatedFeatures;
	   final List deletedFeatures;

	   FeatureServiceTask(GeodatabaseFeatureServiceTable table, List addedFeatures, List updatedFeatures, List deletedFeatures) {
	      this.table = table;
	      this.addedFeatures = addedFeatures;
	      this.updatedFeatures = updatedFeatures;
	      this.deletedFeatures = deletedFeatures;
	   }

	   /**
	    * Sends adds, updates and deletes in one applyEdits request and returns the per-feature errors.
	    * The local ids of the edits the service took go to succeededIds, with the service's ids at the
	    * same index in serverIds; the refused ones go to failedIds. If the request itself fails, the
	    * exception is thrown and the lists hold nothing the caller may count on.
	    */
	   public List<GeodatabaseEditError> sendFeatureEdits(List succeededIds, List serverIds, List failedIds) throws Exception {
	      ArrayList errors = new ArrayList();

	      ApplyEditsInput input = new ApplyEditsInput();
	      input.setSpatialReference(this.table.getSpatialReference());
	      // Adds and updates go as feature arrays; deletes go as object ids read from each deleted
	      // feature's object ID attribute, which must hold a Long.
	      input.adds = (Feature[])this.addedFeatures.toArray(new Feature[0]);
	      input.updates = (Feature[])this.updatedFeatures.toArray(new Feature[0]);
	      long[] deleteIds = new long[this.deletedFeatures.size()];
	      int index = 0;

	      for(Iterator iterator = this.deletedFeatures.iterator(); iterator.hasNext(); ++index) {
	         deleteIds[index] = ((Long)((Feature)iterator.next()).getAttributeValue(this.table.getObjectIdField())).longValue();
	      }

	      input.deletes = deleteIds;
	      ApplyEditsTask task = new ApplyEditsTask(input, this.table.getServiceUrl(), this.table.credentials, (TaskListener) null);
	      // On interrupt before sending, every edit counts as failed.
	      if(Thread.currentThread().isInterrupted()) {
	         failedIds.addAll(this.table.collectFeatureIds((List)null, this.addedFeatures, this.updatedFeatures, this.deletedFeatures));
	         return errors;
	      }

	      // results holds three arrays; results[0] is matched to addedFeatures by position, so the
	      // service must return one add result per added feature in the same order.
	      FeatureEditResult[][] results = task.applyEdits();
	      String tableName = this.table.getTableName();
	      int addIndex = 0;
	      Iterator addIterator = this.addedFeatures.iterator();

	      while(addIterator.hasNext()) {
	         // The local id comes from the feature's object ID attribute; it goes to succeededIds
	         // paired with the service's new object id, or to failedIds with an ADD error that
	         // carries no global id.
	         Long localId = (Long)((Feature)addIterator.next()).getAttributeValue(this.table.getObjectIdField());
	         if(results[0][addIndex].isSuccess()) {
	            succeededIds.add(localId);
	            serverIds.add(Long.valueOf(results[0][addIndex].getObjectId()));
	         } else {
	            failedIds.add(localId);
	            errors.add(new GeodatabaseEditError(localId.longValue(), (String)null, GeodatabaseEditError.EditOperation.ADD, results[0][addIndex].getError(), this.table.layerIndex, tableName));
	         }

	         ++addIndex;
	      }

	      // Entries of results[1] are recorded with EditOperation.DELETE; on success the result's
	      // object id goes to both succeededIds and serverIds, so both sides of the pair carry the
	      // same id.
	      FeatureEditResult[] editResults = results[1];
	      int count = editResults.length;

	      int i;
	      FeatureEditResult editResult;
	      for(i = 0; i < count; ++i) {
	         editResult = editResults[i];
	         if(!editResult.isSuccess()) {
	            errors.add(new GeodatabaseEditError(editResult.getObjectId(), editResult.getGlobalId(), GeodatabaseEditError.EditOperation.DELETE, editResult.getError(), this.table.layerIndex, tableName));
	            failedIds.add(Long.valueOf(editResult.getObjectId()));
	         } else {
	            succeededIds.add(Long.valueOf(editResult.getObjectId()));
	            serverIds.add(Long.valueOf(editResult.getObjectId()));
	         }
	      }

	      // Entries of results[2] are handled the same way and recorded with EditOperation.UPDATE.
	      editResults = results[2];
	      count = editResults.length;

	      for(i = 0; i < count; ++i) {
	         editResult = editResults[i];
	         if(!editResult.isSuccess()) {
	            errors.add(new GeodatabaseEditError(editResult.getObjectId(), editResult.getGlobalId(), GeodatabaseEditError.EditOperation.UPDATE, editResult.getError(), this.table.layerIndex, tableName));
	            failedIds.add(Long.valueOf(editResult.getObjectId()));
	         } else {
	            succeededIds.add(Long.valueOf(editResult.getObjectId()));
	            serverIds.add(Long.valueOf(editResult.getObjectId()));
	         }
	      }

	      return errors;
	   }
	}

	/**
	 * Reads one group of a queryRelatedRecords answer ({"objectId": ..., "relatedRecords": [...]})
	 * and returns each related record as its JSON text. The parser sits on the group's
	 * START_OBJECT and ends on its END_OBJECT.
	 */
	static final class RelatedRecordGroupReader {

		private RelatedRecordGroupReader() {
		}

		static List<String> readFeatures(JsonParser parser) throws IOException {
			List<String> features = new ArrayList<String>();
			// A group that is not an object is skipped whole and yields no records.
			if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
				parser.skipChildren();
				return features;
			}
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = parser.getCurrentName();
				parser.nextToken();
				// Only an array under relatedRecords is read; any other key, or a relatedRecords
				// value that is not an array, is skipped with its children.
				if (RELATED_RECORDS_KEY.equals(fieldName) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
							// Each record object is read as a tree and written back as JSON text,
							// ready for extractRelatedRecordsJson to join; entries that are not
							// objects are skipped.
							features.add(JsonUtils.readTree(parser).toString());
						} else {
							parser.skipChildren();
						}
					}
				} else {
					parser.skipChildren();
				}
			}
			return features;
		}
	}
}

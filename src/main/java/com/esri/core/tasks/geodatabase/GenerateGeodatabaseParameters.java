/*
 * Builds the request for creating an offline replica of a feature service, in one of two modes: a
 * normal mode carrying layer ids, optional per-layer queries, an extent with its spatial
 * references, an attachment flag and a sync model, or a register mode carrying only a JSON
 * replica-options string. The FeatureServiceInfo constructors take the layer ids from the service
 * and pick LAYER sync when the service supports per-layer sync. generateRequestParams turns the
 * state into string form parameters for the service call, while toJson and fromJson round-trip the
 * same state as one JSON object. The _isForRegisterGeodatabase flag decides which fields
 * generateRequestParams, toJson and validate read or write.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import lombok.SneakyThrows;

/**
 * Parameters to generate a replica for remote sync operations to an offline
 * geodatabase.
 * 
 */
public class GenerateGeodatabaseParameters extends ActionInput
{
	/**
	 * These keys are shared by toJson, fromJson and generateRequestParams, so renaming one changes
	 * both the request parameters and the serialized JSON, and JSON written with the old key would
	 * no longer be parsed into that field.
	 */
	private static final String LAYERS_FIELD = "layers";
	private static final String REPLICA_SR_FIELD = "replicaSR";
	
	private static final String REPLICA_NAME_FIELD = "replicaName";
	private static final String REPLICA_OPTIONS_FIELD = "replicaOptions";

	private static final String LAYER_QUERIES_FIELD = "layerQueries";
	private static final String GEOMETRY_FIELD = "geometry";
	private static final String IN_SR_FIELD = "inSR";
	private static final String RETURN_ATTACHMENTS_FIELD = "returnAttachments";
	private static final String SYNC_MODEL_FIELD = "syncModel";

	private static final String GEOMETRY_TYPE_FIELD = "geometryType";
	private static final String ASYNC_FIELD = "async";
	private static final String TRANSPORT_TYPE_FIELD = "transportType";
	
	private static final String DATA_FORMAT_FIELD = "dataFormat";
	private static final String RETURN_ATTACHMENTS_DATA_BY_URL_FIELD = "returnAttachmentDatabyURL";
	private static final String CLIENT_TIME_FIELD = "clientTime";

	private static final long serialVersionUID = 1L;
	private String _replicaName;
	
	/**
	 * GEODATABASE stays in place when the register-mode constructor is used or when fromJson meets
	 * no syncModel key.
	 */
	private SyncModel _syncModel = SyncModel.GEODATABASE;
	
	/**
	 * Selects register mode; it is set only by the String constructor and by fromJson when a
	 * replicaOptions key appears.
	 */
	private boolean _isForRegisterGeodatabase = false;
	private String _replicaOptions;

	private int[] _layerIds;
	private LayerQueries _queries;
	
	private Geometry _replicaExtent;
	
	private SpatialReference _inSpatialRef;
	private SpatialReference _outSpatialRef;
	
	private boolean _returnAttachments;

	/**
	 * Used by fromJson, which starts from these defaults and fills fields from whichever keys it
	 * finds.
	 */
	private GenerateGeodatabaseParameters() {
		
	}

	public GenerateGeodatabaseParameters(FeatureServiceInfo fsInfo) {
		// Uses the service's initial extent as the replica extent and the service's spatial
		// reference as that extent's reference.
		this(fsInfo, fsInfo.getInitialExtent(), fsInfo.getSpatialReference());
	}

	public GenerateGeodatabaseParameters(FeatureServiceInfo fsInfo,
			Geometry envelope, SpatialReference extentRef) {
		this(fsInfo, envelope, extentRef, null, false);
	}

	public GenerateGeodatabaseParameters(FeatureServiceInfo fsInfo,
			Geometry envelope, SpatialReference extentRef,
			LayerQueries queries, boolean returnAttachments) {
		
		// The FeatureServiceInfo constructors all end here, with no replica spatial reference, so
		// no replicaSR parameter is sent unless setOutSpatialRef is called later.
		this(fsInfo.getLayerIds(), queries, envelope, extentRef, returnAttachments, determineSyncModel(fsInfo), null);
	}
	
	/**
	 * Construct a new parameters object using the JSON replicaOptions. This
	 * option is meant for a target feature service that supports register
	 * geodatabase functionality. In all other cases, options are generated
	 * using the remaining constructors.
	 * 
	 * @param jsonReplicaOptions
	 *            JSON value wrapped as the "registerExistingData" replica
	 *            option.
	 */
	public GenerateGeodatabaseParameters(String jsonReplicaOptions)
	{
		// The argument is inserted verbatim, so it must itself be valid JSON; for example {"a":1}
		// becomes {"registerExistingData":{"a":1}}. Layer ids and extent stay null, which is why
		// validate checks only the options in this mode.
		this._replicaOptions = "{\"registerExistingData\":" + jsonReplicaOptions + "}";
		this._isForRegisterGeodatabase = true;
	}
	
	/**
	 * Construct parameters for the given layers and extent, without layer
	 * queries or a replica spatial reference.
	 */
	public GenerateGeodatabaseParameters(
			int[] layerIds,
			Geometry replicaExtent, 
			SpatialReference extentRef,
			boolean returnAttachments,
			SyncModel syncModel)
	{
		this(layerIds, null, replicaExtent, extentRef, returnAttachments, syncModel, null);
	}
	
	public GenerateGeodatabaseParameters(
	    int[] layerIds,
	    Geometry replicaExtent, 
	    SpatialReference extentRef,
	    boolean returnAttachments,
      SyncModel syncModel,
      SpatialReference replicaSR)
  {
    this(layerIds, null, replicaExtent, extentRef, returnAttachments, syncModel, replicaSR);
  }
	
	public GenerateGeodatabaseParameters(
			int[] layerIds,
			LayerQueries queries, 
			Geometry replicaExtent,
			SpatialReference extentRef,
			boolean returnAttachments,
			SyncModel syncModel,
			SpatialReference replicaSR)
	{
		// Unlike the setters, nothing is checked here, so a missing extent or empty layer list is
		// caught only by validate; the array is stored as given, not copied.
		this._layerIds = layerIds;
		this._queries = queries;
		this._replicaExtent = replicaExtent;
		this._inSpatialRef = extentRef;
		this._outSpatialRef = replicaSR;
		this._returnAttachments = returnAttachments;
		this._syncModel = syncModel;
	}
	
	private static SyncModel determineSyncModel(FeatureServiceInfo mapServiceInfo) {
		// Per-layer sync support on the service yields LAYER; anything else yields GEODATABASE.
		if (mapServiceInfo.getSyncCapabilities().isPerLayerSyncSupported()) {
			return SyncModel.LAYER;
		} else {
			return SyncModel.GEODATABASE;
		}
	}
	
	/**
	 * Deserialize the object.
	 * 
	 * @param jsonParser
	 *            parser positioned at the start of the object
	 * @return the parameters, or null if the parser is not at an object start
	 * @throws JsonParseException
	 */
	@SneakyThrows
	public static GenerateGeodatabaseParameters fromJson(JsonParser jsonParser) throws JsonParseException {
		if (!JsonUtils.isStartObject(jsonParser))
		    return null;

		GenerateGeodatabaseParameters genPars = new GenerateGeodatabaseParameters();

		// Each pass reads a field name, then advances onto its value; every branch must leave the
		// parser on the last token of that value so the next nextToken lands on the next name or
		// END_OBJECT, and skipChildren steps over nested objects or arrays of unknown keys.
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
		    String name = jsonParser.getCurrentName();
		    jsonParser.nextToken();  // move to the value
		    if (name.equals(REPLICA_NAME_FIELD)) {
		    	genPars._replicaName = jsonParser.getText();
		    } else if (name.equals(REPLICA_OPTIONS_FIELD)) {
		    	genPars._replicaOptions = jsonParser.getText();
		    	// A replicaOptions key switches to register mode, mirroring toJson, which writes
		    	// that key only in register mode.
		    	genPars._isForRegisterGeodatabase = true;
		    } else if (name.equals(LAYERS_FIELD)) {
		    	ArrayList<Integer> layerIds = new ArrayList<Integer>();
			    // Collects integers until the closing bracket; for example [0,2] gives {0, 2}, and
			    // [] gives an empty array that validate later rejects.
			    while(jsonParser.nextToken() != JsonToken.END_ARRAY)
			    	layerIds.add(jsonParser.getIntValue());
				genPars._layerIds = new int[layerIds.size()];
				for (int i=0; i<layerIds.size();++i)
					genPars._layerIds[i] = layerIds.get(i);
		    } else if (name.equals(LAYER_QUERIES_FIELD)){
		    	// toJson writes the queries as a JSON string, so the string's text is parsed.
		    	genPars._queries = LayerQueries.fromJson(JsonUtils.createParserFromString(jsonParser.getText()));
		    } else if (name.equals(GEOMETRY_FIELD)){
                // The geometry JSON carries its own spatial reference, which toJson writes from
                // _inSpatialRef, so both the extent and its reference are restored from this one
                // value.
                MapGeometry mapGeo = GeometryEngine.jsonToGeometry(jsonParser);

                genPars._replicaExtent = mapGeo.getGeometry();
                genPars._inSpatialRef = mapGeo.getSpatialReference();
            } else if (name.equals(REPLICA_SR_FIELD)) {
                // Only the numeric ID of the replica spatial reference is stored in JSON, so only
                // that ID survives a round trip.
                genPars._outSpatialRef = SpatialReference.create(jsonParser.getIntValue());
            } else if (name.equals(RETURN_ATTACHMENTS_FIELD)) {
                genPars._returnAttachments = jsonParser.getBooleanValue();
            } else if (name.equals(SYNC_MODEL_FIELD)) {
                // Parsed from the same string that toJson writes through getValue.
                genPars._syncModel = SyncModel.fromString(jsonParser.getText());
            } else jsonParser.skipChildren();
        }
		return genPars;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		GenerateGeodatabaseParameters other = (GenerateGeodatabaseParameters) obj;
		// Spatial references are compared by ID only, with null equal only to null.
		if (_inSpatialRef == null) {
			if (other._inSpatialRef != null)
				return false;
		} else if (other._inSpatialRef == null || _inSpatialRef.getID() != other._inSpatialRef.getID())
			return false;
		
		if (_outSpatialRef == null) {
			if (other._outSpatialRef != null)
				return false;
		} else if (other._outSpatialRef == null || _outSpatialRef.getID() != other._outSpatialRef.getID())
			return false;
		
		if (_isForRegisterGeodatabase != other._isForRegisterGeodatabase)
			return false;
		if (!Arrays.equals(_layerIds, other._layerIds))
			return false;
		if (_queries == null) {
			if (other._queries != null)
				return false;
		} else if (!_queries.equals(other._queries))
			return false;
		// Extents are compared geometrically through GeometryEngine, using this object's input
		// spatial reference.
		if (_replicaExtent == null) {
			if (other._replicaExtent != null)
				return false;
		} else if (!GeometryEngine.equals(_replicaExtent, other._replicaExtent, _inSpatialRef))
			return false;
		if (_replicaName == null) {
			if (other._replicaName != null)
				return false;
		} else if (!_replicaName.equals(other._replicaName))
			return false;
		if (_replicaOptions == null) {
			if (other._replicaOptions != null)
				return false;
		} else if (!_replicaOptions.equals(other._replicaOptions))
			return false;
		if (_returnAttachments != other._returnAttachments)
			return false;
		if (_syncModel != other._syncModel)
			return false;
		return true;
	}

	@Override
	public Map generateRequestParams() {
		// Values are strings, as the service expects form parameters; f=json asks for a JSON
		// response.
		Map retval = new HashMap();
		retval.put("f", "json");
		// Stays json in register mode; the normal branch switches it to sqlite.
		String dataFormat = "json";
		
		if (_replicaName != null && _replicaName.length() > 0)
		    retval.put(REPLICA_NAME_FIELD, _replicaName);
		
		if (!_isForRegisterGeodatabase)
		{
			if (_layerIds != null)
			    retval.put(LAYERS_FIELD, JsonUtils.toJsonWithMapper(_layerIds));
			
			if (_queries != null && _queries.size() > 0)
				retval.put(LAYER_QUERIES_FIELD, _queries.toJson());
			
			if (_replicaExtent != null)
			    retval.put(GEOMETRY_FIELD, GeometryEngine.geometryToJson(null, _replicaExtent));
			
			retval.put(GEOMETRY_TYPE_FIELD, JsonUtils.geometryTypeToString(_replicaExtent.getType()));
			
			if (_inSpatialRef != null)
			    retval.put(IN_SR_FIELD, new Integer(_inSpatialRef.getID()).toString());

			if (_outSpatialRef != null)
			    retval.put(REPLICA_SR_FIELD, new Integer(_outSpatialRef.getID()).toString());
			
			retval.put(RETURN_ATTACHMENTS_FIELD, _returnAttachments ? "true" : "false");
			retval.put(SYNC_MODEL_FIELD, _syncModel.getValue());
			
			dataFormat = "sqlite";
		}
		else
		{
			retval.put(REPLICA_OPTIONS_FIELD, _replicaOptions);
		}
		
		// These five parameters are sent in both modes; clientTime is the current epoch
		// milliseconds as a string, so two calls on the same object give different maps.
		retval.put(ASYNC_FIELD, "true");
		retval.put(TRANSPORT_TYPE_FIELD, "esriTransportTypeUrl");
		retval.put(DATA_FORMAT_FIELD, dataFormat);
		retval.put(RETURN_ATTACHMENTS_DATA_BY_URL_FIELD, "false");
		retval.put(CLIENT_TIME_FIELD, new Long(System.currentTimeMillis()).toString());
		
		return retval;
	}

	/**
	 * Get the extent to use for filtering geodatabase replication.
	 */
	public Geometry getExtent() {
		return this._replicaExtent;
	}
	
	/**
	 * Get the in-spatial reference associated with {@link #getExtent()}.
	 */
	public SpatialReference getInSpatialRef() {
		return this._inSpatialRef;
	}
	
	/**
	 * The layer Ids for which data will be replicated.
	 */
	public int[] getLayerIds() {
		return this._layerIds;
	}
	
	/**
	 * Get the spatial reference of the replica.
	 */
	public SpatialReference getOutSpatialRef() {
		return this._outSpatialRef;
	}
	
	/**
	 * Get the query definitions as {@link LayerQueries}.
	 */
	public LayerQueries getQueries() {
		return this._queries;
	}

	/**
	 * Get the sync model associated with the replica:
	 * GEODATABASE=synchronize the whole geodatabase in a single operation
	 * LAYER=synchronize layer by layer
	 */
	public SyncModel getSyncModel() {
		return _syncModel;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Uses the same fields as equals; the extent contributes only 0 or 1 because equals
		// compares extents geometrically, so a field-level hash of two equal extents could differ.
		result = prime * result + ((_inSpatialRef == null) ? 0 : _inSpatialRef.getID());
		result = prime * result + ((_outSpatialRef == null) ? 0 : _outSpatialRef.getID());
		result = prime * result + (_isForRegisterGeodatabase ? 1231 : 1237);
		result = prime * result + Arrays.hashCode(_layerIds);
		// Queries are hashed by the contents of their array form.
		result = prime * result + ((_queries == null) ? 0 : Arrays.hashCode(_queries.toArray()));
		result = prime * result + ((_replicaExtent == null) ? 0 : 1);
		result = prime * result + ((_replicaName == null) ? 0 : _replicaName.hashCode());
		result = prime * result + ((_replicaOptions == null) ? 0 : _replicaOptions.hashCode());
		result = prime * result + (_returnAttachments ? 1231 : 1237);
		// The sync model is hashed through its string form.
		result = prime * result + ((_syncModel == null) ? 0 : _syncModel.toString().hashCode());
		return result;
	}

	public boolean isReturnAttachments() {
		return _returnAttachments;
	}

	public void setExtent(Geometry replicaExtent) {
		// The setters reject null, so a caller that builds with a constructor and then adjusts
		// fields gets an immediate exception rather than a request that fails validate.
		if (replicaExtent == null)
			throw new IllegalArgumentException("Geodatabase data extent must be non-null");
		this._replicaExtent = replicaExtent;
	}

	public void setInSpatialRef(SpatialReference extentRef) {
		if (extentRef == null)
			throw new IllegalArgumentException("Spatial reference for geodatabase extent must be non-null");
		this._inSpatialRef = extentRef;
	}

	public void setLayerIds(int[] layerIds) {
		// An empty array is rejected here as well, the same rule validate applies in normal mode.
		if (layerIds == null || layerIds.length <= 0)
			throw new IllegalArgumentException("Layer IDs should contain at least one layer");
		this._layerIds = layerIds;
	}

	public void setOutSpatialRef(SpatialReference replicaSR) {
		if (replicaSR == null)
			throw new IllegalArgumentException("Spatial reference for geodatabase extent must be non-null");
		this._outSpatialRef = replicaSR;
	}

	public void setQueries(LayerQueries queries) {
		if (queries == null)
			throw new IllegalArgumentException("Layer queries must be non-null");
		this._queries = queries;
	}

	public void setReturnAttachments(boolean returnAttachments) {
		this._returnAttachments = returnAttachments;
	}
	
	public void setSyncModel(SyncModel model) {
		if (model == null)
			throw new IllegalArgumentException("Sync model must be either LAYER or REPLICA");
		this._syncModel = model;
	}
	
	@SneakyThrows
	public String toJson() {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = JsonUtils.createGenerator(writer);
		// Unlike generateRequestParams, the extent is written with _inSpatialRef embedded and no
		// inSR key, replicaSR is a number, and the queries are a quoted JSON string that fromJson
		// parses again.
		jsonGen.writeStartObject();
		if (_replicaName != null && _replicaName.length() > 0)
			jsonGen.writeStringField(REPLICA_NAME_FIELD, _replicaName);
		if (!_isForRegisterGeodatabase) {
			jsonGen.writeFieldName(LAYERS_FIELD);
			// The layer JSON is inserted unquoted, so it appears as a real array that fromJson
			// reads token by token.
			jsonGen.writeRawValue(JsonUtils.toJsonWithMapper(_layerIds));
			if (_queries != null && _queries.size() > 0)
				jsonGen.writeStringField(LAYER_QUERIES_FIELD, _queries.toJson());
			jsonGen.writeFieldName(GEOMETRY_FIELD);
			jsonGen.writeRawValue(GeometryEngine.geometryToJson(_inSpatialRef, _replicaExtent));
			if (_outSpatialRef != null)
				jsonGen.writeNumberField(REPLICA_SR_FIELD, _outSpatialRef.getID());
			jsonGen.writeBooleanField(RETURN_ATTACHMENTS_FIELD, _returnAttachments);
			jsonGen.writeStringField(SYNC_MODEL_FIELD, _syncModel.getValue());
		} else {
			jsonGen.writeStringField(REPLICA_OPTIONS_FIELD, _replicaOptions);
		}
		jsonGen.writeEndObject();
		// Closing flushes the generator into the writer; without it the returned string could be
		// incomplete.
		jsonGen.close();
		return writer.toString();
	}

	@Override
	public boolean validate() {
		if (!_isForRegisterGeodatabase) {
			// Normal mode needs an extent and at least one layer id; for example an extent with
			// layer ids {} gives false.
			return !(_replicaExtent == null || _layerIds == null || _layerIds.length <= 0);
		} else {
			// Register mode needs a non-empty options string.
			return !(_replicaOptions == null || _replicaOptions.length() <= 0);
		}
	}

}

package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.util.JsonUtils;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import lombok.SneakyThrows;

/**
 *
 * Parameters for synchronizing a geodatabase.
 */
public class SyncGeodatabaseParameters extends ActionInput
{

  /**
   * Returns null unless the parser is on an object start. Parse errors are printed and not
   * rethrown, so a partly filled instance can come back.
   */
  public static SyncGeodatabaseParameters fromJson(JsonParser jsonParser)
  {
    if(!JsonUtils.isStartObject(jsonParser))
      return null;

    SyncGeodatabaseParameters parameters = new SyncGeodatabaseParameters();

    try {
      parameters._syncInfo.initFromJson(jsonParser);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return parameters;
  }

  /**
   * Equal when both the sync info and the upload id are equal.
   */
  @Override
  public boolean equals(Object obj)
  {
    if(this==obj)
      return true;
    
    if(obj==null)
      return false;
    
    if(this.getClass()!=obj.getClass())
      return false;
    
    SyncGeodatabaseParameters other = (SyncGeodatabaseParameters)obj;
    
    if(_syncInfo==null)
    {
      if(other._syncInfo!=null)
        return false;
    }
    else if(!_syncInfo.equals(other._syncInfo))
      return false;
    
    if(_uploadId==null)
    {
      if(other._uploadId!=null)
        return false;
    }
    else if(!_uploadId.equals(other._uploadId))
      return false;
    
    return true;
  }
  
  /**
   * Builds the sync request's form parameters. The replica server generation is sent only for the
   * per-replica model. The layer list uses the REST form, which drops NONE layers. async is always
   * "true", and both the upload and data formats are always "sqlite".
   */
  @Override
  public Map<String, String> generateRequestParams() {
    Map<String, String> parameters = new HashMap<String, String>();

    parameters.put("f", "json");
    parameters.put(REPLICA_ID_FIELDNAME, getGeodatabaseId());
    SyncModel syncModel = getSyncModel();
    if (SyncModel.GEODATABASE == syncModel) {
      parameters.put(REPLICA_SERVER_GEN_FIELDNAME, new Long(getGeodatabaseServerGen()).toString());
    }
    parameters.put(ASYNC_FIELDNAME, "true");
    // A sync direction must be set before the request is built.
    parameters.put(SYNC_DIRECTION_FIELDNAME, getSyncDirection().getValue());
    LayerSyncInfos layerSyncInfos = getSyncLayers();
    if(layerSyncInfos!=null)
      parameters.put(SYNC_LAYERS_FIELDNAME, layerSyncInfos.toJsonForRest());

    // An empty upload id counts as absent and is not sent.
    if (_uploadId!=null && _uploadId.length()>0) {
      parameters.put(EDITS_UPLOAD_ID_FIELDNAME, _uploadId);
    }
    parameters.put(RETURN_ATTACHMENTS_DATA_BY_URL_FIELD, "false");
    parameters.put(RETURN_IDS_FOR_ADDS_FIELD, "false");
    parameters.put(EDITS_UPLOAD_FORMAT_FIELDNAME, "sqlite");
    parameters.put(DATA_FORMAT_FIELDNAME, "sqlite");

    return parameters;
  }

  /**
   * Get the geodatabase id.
   *
   * @return The geodatabase id.
   */
  public String getGeodatabaseId()
  {
    return _syncInfo.getGeodatabaseId();
  }

  /**
   * Get the geodatabase replica generation.
   *
   * @return The geodatabase replica generation.
   */
  public long getGeodatabaseServerGen()
  {
    return _syncInfo.getGeodatabaseServerGen();
  }

  /**
   * Get the synchronization direction.
   *
   * @return The synchronization direction.
   */
  public SyncDirection getSyncDirection()
  {
    return _syncInfo.getSyncDirection();
  }

  /**
   * Get the list of layers (and syncDirection) which will always belong to the child replica.
   *
   * @return The list of layers (and syncDirection) which will always belong to the child replica.
   */
  public LayerSyncInfos getSyncLayers()
  {
    return _syncInfo.getSyncLayers();
  }

  /**
   * Get the synchronization model.
   *
   * @return The synchronization model.
   */
  public SyncModel getSyncModel()
  {
    return _syncInfo.getSyncModel();
  }

  /**
   * Get the id of the uploaded edits.
   *
   * @return The id of the uploaded edits.
   */
  public String getUploadId()
  {
    return _uploadId;
  }

  /**
   * Only _syncInfo is hashed. Equal objects still hash alike, because equals compares _syncInfo
   * too.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime*result+((_syncInfo==null) ? 0 : _syncInfo.hashCode());
    return result;
  }
  
  /**
   * Set the geodatabase id.
   *
   * @param geodatabaseId The geodatabase id.
   */
  public void setGeodatabaseId(String geodatabaseId)
  {
    _syncInfo.setGeodatabaseId(geodatabaseId);
  }

  /**
   * Set the geodatabase replica generation.
   *
   * @param geodatabaseServerGen The geodatabase replica generation.
   */
  void setGeodatabaseServerGen(long geodatabaseServerGen)
  {
    _syncInfo.setGeodatabaseServerGen(geodatabaseServerGen);
  }

  /**
   * Set the synchronization direction.
   *
   * @param syncDirection The synchronization direction.
   */
  public void setSyncDirection(SyncDirection syncDirection)
  {
    _syncInfo.setSyncDirection(syncDirection);
  }

  /**
   * Set the list of layers (and syncDirection) which will always belong to the child replica.
   *
   * @param syncLayers The list of layers (and syncDirection) which will always belong to the child replica.
   */
  public void setSyncLayers(LayerSyncInfos syncLayers)
  {
    _syncInfo.setSyncLayers(syncLayers);
  }

  /**
   * Set the id of the uploaded edits.
   *
   * @param uploadId The id of the uploaded edits.
   */
  public void setUploadId(String uploadId)
  {
    _uploadId = uploadId;
  }

  public String toJson(boolean isRest)
  {
    return _syncInfo.toJson(isRest);
  }

  @Override
  public String toString()
  {
    return "SyncGeodatabaseParameters [_uploadId=" + _uploadId + ", _syncInfo=" + _syncInfo +
            "]";
  }

  /**
   * Performs no checks and always reports valid.
   */
  @Override
  public boolean validate()
  {
    return true;
  }

  /**
   * Within this class, instances are made only by fromJson.
   */
  private SyncGeodatabaseParameters()
  {
  }

  /**
   * Holds the replica id, generations, direction, model and layer list. The outer parameters
   * object delegates its getters and setters to this class.
   */
  class SyncGeodatabaseInfo implements Serializable
  {
    SyncGeodatabaseInfo()
    {
    }
    
    @Override
    public boolean equals(Object obj)
    {
      if(this==obj)
        return true;
      
      if(obj==null)
        return false;
      
      if(this.getClass()!=obj.getClass())
        return false;
      
      SyncGeodatabaseInfo other = (SyncGeodatabaseInfo)obj;
      
      if(_replicaClientGen!=other._replicaClientGen)
        return false;
      
      if(_replicaId==null)
      {
        if(other._replicaId!=null)
          return false;
      }
      else if(!_replicaId.equals(other._replicaId))
        return false;
      
      if(_replicaServerGen!=other._replicaServerGen)
        return false;
      
      if(_syncDirection!=other._syncDirection)
        return false;
      
      if(_syncLayers==null)
      {
        if(other._syncLayers!=null)
          return false;
      }
      else if(!_syncLayers.equals(other._syncLayers))
        return false;
      
      if(_syncModel!=other._syncModel)
        return false;
      
      return true;
    }

    /**
     * Get the geodatabase id.
     *
     * @return The geodatabase id.
     */
    public String getGeodatabaseId()
    {
      return _replicaId;
    }

    /**
     * Get the geodatabase replica generation.
     *
     * @return The geodatabase replica generation.
     */
    public long getGeodatabaseServerGen()
    {
      return _replicaServerGen;
    }

    /**
     * Get the synchronization direction.
     *
     * @return The synchronization direction.
     */
    public SyncDirection getSyncDirection()
    {
      return _syncDirection;
    }

    /**
     * Get the list of layers (and syncDirection) which will always belong to the child replica.
     *
     * @return The list of layers (and syncDirection) which will always belong to the child replica.
     */
    public LayerSyncInfos getSyncLayers()
    {
      return _syncLayers;
    }

    /**
     * Get the synchronization model.
     *
     * @return The synchronization model.
     */
    public SyncModel getSyncModel()
    {
      return _syncModel;
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime*result+(int)(_replicaClientGen^(_replicaClientGen>>>32));
      result = prime*result+((_replicaId==null) ? 0 : _replicaId.hashCode());
      result = prime*result+(int)(_replicaServerGen^(_replicaServerGen>>>32));
      result = prime*result+((_syncDirection==null) ? 0 : _syncDirection.hashCode());
      result = prime*result+((_syncLayers==null) ? 0 : _syncLayers.hashCode());
      result = prime*result+((_syncModel==null) ? 0 : _syncModel.hashCode());
      return result;
    }

    /**
     * Fills fields from the object at the parser. If the current token is not an object start,
     * nothing changes. Unknown keys are skipped together with their contents. Fields absent from
     * the JSON keep their current values.
     */
    @SneakyThrows
    public void initFromJson(JsonParser jsonParser)
      throws JsonParseException
    {
      if(!JsonUtils.isStartObject(jsonParser))
        return;

      while(jsonParser.nextToken()!=JsonToken.END_OBJECT)
      {
        String field = jsonParser.getCurrentName();
        jsonParser.nextToken();

        if(REPLICA_ID_FIELDNAME.equals(field))
        {
          _replicaId = jsonParser.getText();
          continue;
        }

        if(REPLICA_SERVER_GEN_FIELDNAME.equals(field))
        {
          _replicaServerGen = jsonParser.getLongValue();
          continue;
        }

        if(REPLICA_CLIENT_GEN_FIELDNAME.equals(field))
        {
          _replicaClientGen = jsonParser.getLongValue();
          continue;
        }

        if(SYNC_DIRECTION_FIELDNAME.equals(field))
        {
          _syncDirection = SyncDirection.fromString(jsonParser.getText());
          continue;
        }
        
        if(SYNC_MODEL_FIELDNAME.equals(field))
        {
          _syncModel = SyncModel.fromString(jsonParser.getText());
          continue;
        }
        
        if(SYNC_LAYERS_FIELDNAME.equals(field))
        {
          // The parser is on the array start here, which is what LayerSyncInfos.fromJson expects.
          _syncLayers = LayerSyncInfos.fromJson(jsonParser);
          continue;
        }

        jsonParser.skipChildren();
      }
    }

    /**
     * Set the geodatabase id.
     *
     * @param geodatabaseId The geodatabase id.
     */
    public void setGeodatabaseId(String geodatabaseId)
    {
      _replicaId = geodatabaseId;
    }

    /**
     * Set the geodatabase replica generation.
     *
     * @param geodatabaseServerGen The geodatabase replica generation.
     */
    public void setGeodatabaseServerGen(long geodatabaseServerGen)
    {
      _replicaServerGen = geodatabaseServerGen;
    }

    /**
     * Set the synchronization direction.
     *
     * @param syncDirection The synchronization direction.
     */
    public void setSyncDirection(SyncDirection syncDirection)
    {
      _syncDirection = syncDirection;
    }

    /**
     * Set the list of layers (and syncDirection) which will always belong to the child replica.
     *
     * @param syncLayers The list of layers (and syncDirection) which will always belong to the child replica.
     */
    public void setSyncLayers(LayerSyncInfos syncLayers)
    {
      _syncLayers = syncLayers;
    }

    
    /**
     * Writes two shapes. REST: refReplicaId, then either per-layer server generations with NONE
     * layers dropped, or refReplicaServerGen for the per-replica model. Otherwise: full state
     * under the names initFromJson reads. Per-replica stores server and client generations in
     * place of the layer list.
     */
    @SneakyThrows
    public String toJson(boolean isRest)
    {
      StringWriter stringWriter = new StringWriter();
      
      JsonGenerator jsonGenerator = JsonUtils.createGenerator(stringWriter);
      
      jsonGenerator.writeStartObject();
      if (isRest)
      {
        jsonGenerator.writeStringField(REF_REPLICA_ID_FIELDNAME, _replicaId);
        // Any model other than GEODATABASE, including null, takes the per-layer branch.
        if (SyncModel.GEODATABASE != _syncModel) {
          jsonGenerator.writeFieldName(REF_LAYER_SERVER_GENS_FIELDNAME);
          String layersJson = _syncLayers.toJsonForRest();
          // The array is already serialised, so it is embedded as raw JSON rather than quoted as a
          // string.
          jsonGenerator.writeRawValue(layersJson);
        } else {
          jsonGenerator.writeNumberField(REF_REPLICA_SERVER_GEN_FIELDNAME, _replicaServerGen);
        }
      }
      else
      {
        jsonGenerator.writeStringField(REPLICA_ID_FIELDNAME, _replicaId);
        // Model and direction must both be set for the non-REST form.
        jsonGenerator.writeStringField(SYNC_MODEL_FIELDNAME, _syncModel.getValue());
        jsonGenerator.writeStringField(SYNC_DIRECTION_FIELDNAME, _syncDirection.getValue());
        if (SyncModel.GEODATABASE != _syncModel) {
          jsonGenerator.writeFieldName(SYNC_LAYERS_FIELDNAME);
          String layersJson = _syncLayers.toJson();
          jsonGenerator.writeRawValue(layersJson);
        } else {
          jsonGenerator.writeNumberField(REPLICA_SERVER_GEN_FIELDNAME, _replicaServerGen);
          jsonGenerator.writeNumberField(REPLICA_CLIENT_GEN_FIELDNAME, _replicaClientGen);
        }
      }

      jsonGenerator.writeEndObject();
      // Closing flushes buffered output into the writer. Reading stringWriter before this could
      // return incomplete JSON.
      jsonGenerator.close();

      return stringWriter.toString();
    }

    @Override
    public String toString()
    {
      return "SyncGeodatabaseInfo [_replicaId=" + _replicaId + ", _replicaServerGen=" + _replicaServerGen + ", _replicaClientGen=" + _replicaClientGen + ", _syncDirection=" + _syncDirection + ", _syncLayers=" + _syncLayers + ", _syncModel=" + _syncModel + "]";
    }

    /**
     * These names are only written, for REST. initFromJson does not read them back.
     */
    private static final String REF_LAYER_SERVER_GENS_FIELDNAME  = "refLayerServerGens";
    private static final String REF_REPLICA_ID_FIELDNAME         = "refReplicaId";
    private static final String REF_REPLICA_SERVER_GEN_FIELDNAME = "refReplicaServerGen";
    private static final String REPLICA_CLIENT_GEN_FIELDNAME     = "replicaClientGen";

    private static final long serialVersionUID = 1L;

    private String _replicaId;
    private long _replicaServerGen;
    private long _replicaClientGen;
    private SyncDirection _syncDirection;
    private LayerSyncInfos _syncLayers;
    private SyncModel _syncModel;
  }
  
  private static final String ASYNC_FIELDNAME                = "async";
  
  /**
   * Shared by the request parameters and the stored JSON. Note the capital D in "replicaID".
   */
  private static final String REPLICA_ID_FIELDNAME           = "replicaID";
  private static final String REPLICA_SERVER_GEN_FIELDNAME   = "replicaServerGen";
  
  private static final String SYNC_GEODATABASE_INFO_FIELDNAME = "syncGeodatabaseInfo";

  private static final String DATA_FORMAT_FIELDNAME = "dataFormat";
  private static final String RETURN_ATTACHMENTS_DATA_BY_URL_FIELD = "returnAttachmentDatabyURL";
  private static final String SYNC_LAYERS_FIELDNAME           = "syncLayers";
  private static final String RETURN_IDS_FOR_ADDS_FIELD = "returnIdsForAdds";
  private static final String EDITS_UPLOAD_FORMAT_FIELDNAME          = "editsUploadFormat";
  private static final String EDITS_UPLOAD_ID_FIELDNAME             = "editsUploadId";
  private static final String SYNC_DIRECTION_FIELDNAME        = "syncDirection";
  private static final String SYNC_MODEL_FIELDNAME        = "syncModel";

  private static final long serialVersionUID = 1L;

  /**
   * Created with the outer instance and never replaced, so the delegating getters and setters
   * always have a target.
   */
  private SyncGeodatabaseInfo _syncInfo = new SyncGeodatabaseInfo();
  private String _uploadId;
}

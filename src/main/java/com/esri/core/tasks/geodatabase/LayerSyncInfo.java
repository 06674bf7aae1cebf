package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonUtils;

import java.io.Serializable;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import lombok.SneakyThrows;

/**
 * Client information about a single layer in a child replica.
 */
public class LayerSyncInfo implements Serializable
{

  /**
   * Reads one layer object, starting at the parser's current token. Returns null unless that token
   * starts an object. Keys not listed below are skipped, so extra fields from the server are
   * tolerated.
   */
  @SneakyThrows
  public static LayerSyncInfo fromJson(JsonParser jsonParser)
      throws JsonParseException
  {
    if (!JsonUtils.isStartObject(jsonParser))
      return null;

    LayerSyncInfo layerSyncInfo = new LayerSyncInfo();

    while(jsonParser.nextToken()!=JsonToken.END_OBJECT)
    {
      String field = jsonParser.getCurrentName();
      // Moves from the field name to its value, so each branch below reads the value.
      jsonParser.nextToken();

      if(ID_FIELDNAME.equals(field))
      {
        layerSyncInfo._layerId = jsonParser.getIntValue();
        continue;
      }

      if(SERVER_GEN_FIELDNAME.equals(field))
      {
        layerSyncInfo._serverGen = jsonParser.getLongValue();
        continue;
      }
      
      if(CLIENT_GEN_FIELDNAME.equals(field))
      {
        layerSyncInfo._clientGen = jsonParser.getLongValue();
        continue;
      }
      
      if(SYNC_DIRECTION_FIELDNAME.equals(field))
      {
        // An unrecognised direction string gives null rather than an error.
        layerSyncInfo._syncDirection = SyncDirection.fromString(jsonParser.getText());
        continue;
      }
      
      if(NAME_FIELDNAME.equals(field))
      {
        layerSyncInfo._name = jsonParser.getText();
        continue;
      }
      if(IS_ATTACHMENT_FIELDNAME.equals(field))
      {
        // Only the exact text "true" gives true. Any other text, such as "TRUE" or "1", reads as
        // false.
        layerSyncInfo._isAttachment = jsonParser.getText().equals("true") ? true : false;
        continue;
      }

      // Skips any nested object or array under an unknown key, so the loop stays on this object's
      // own fields.
      jsonParser.skipChildren();
    }
    
    return layerSyncInfo;
  }

  /**
   * Compares all six fields. Any field added here must also be added to hashCode.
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
    
    LayerSyncInfo other = (LayerSyncInfo)obj;
    if(_clientGen!=other._clientGen)
      return false;
    
    if(_isAttachment!=other._isAttachment)
      return false;
    
    if(_layerId!=other._layerId)
      return false;
    
    if(_name==null)
    {
      if(other._name!=null)
        return false;
    }
    else if(!_name.equals(other._name))
      return false;
    
    if(_serverGen!=other._serverGen)
      return false;
    
    if(_syncDirection!=other._syncDirection)
      return false;
    
    return true;
  }

  /**
   * Get the latest version of the client geodatabase.
   * 
   * @return The latest version of the client geodatabase.
   */
  public long getClientGen()
  {
    return _clientGen;
  }

  /**
   * Get the layer id.
   * 
   * @return The layer id.
   */
  public int getLayerId()
  {
    return _layerId;
  }

  /**
   * Get the replica generation associated with the last synchronization.
   * 
   * @return The replica generation associated with the last synchronization.
   */
  public long getServerGen()
  {
    return _serverGen;
  }

  /**
   * Get the directions in which to synchronize the layer's data.
   * 
   * @return The directions in which to synchronize the layer's data.
   */
  public SyncDirection getSyncDirection()
  {
    return _syncDirection;
  }

  /**
   * Hashes the same fields that equals compares. Each long is folded by XORing its high and low
   * halves, so 0x100000002 becomes 3. The boolean uses 1231 or 1237, as Boolean.hashCode does.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime*result+(int)(_clientGen^(_clientGen>>>32));
    result = prime*result+(_isAttachment ? 1231 : 1237);
    result = prime*result+_layerId;
    result = prime*result+((_name==null) ? 0 : _name.hashCode());
    result = prime*result+(int)(_serverGen^(_serverGen>>>32));
    result = prime*result+((_syncDirection==null) ? 0 : _syncDirection.hashCode());
    return result;
  }

  /**
   * Set the latest version of the client geodatabase.
   * 
   * @param clientGen The latest version of the client geodatabase.
   */
  public void setClientGen(long clientGen)
  {
    _clientGen = clientGen;
  }

  /**
   * Set the layer id.
   * 
   * @param layerId The layer id.
   */
  public void setLayerId(int layerId)
  {
    _layerId = layerId;
  }

  /**
   * Set the replica generation associated with the last synchronization.
   * 
   * @param serverGen The replica generation associated with the last synchronization.
   */
  public void setServerGen(long serverGen)
  {
    _serverGen = serverGen;
  }

  /**
   * Set the directions in which to synchronize the layer's data.
   * 
   * @param syncDirection The directions in which to synchronize the layer's data.
   */
  public void setSyncDirection(SyncDirection syncDirection)
  {
    _syncDirection = syncDirection;
  }

  /**
   * Writes the same field names that fromJson reads, so the output can be read back. isAttachment
   * is written as the string "true" or "false", which matches the text comparison on read. A sync
   * direction must be set before this is called.
   */
  @SneakyThrows
  void toJson(JsonGenerator jsonGenerator)
  {
    jsonGenerator.writeStartObject();
    jsonGenerator.writeNumberField(ID_FIELDNAME, _layerId);
    jsonGenerator.writeNumberField(SERVER_GEN_FIELDNAME, _serverGen);
    jsonGenerator.writeNumberField(CLIENT_GEN_FIELDNAME, _clientGen);
    jsonGenerator.writeStringField(SYNC_DIRECTION_FIELDNAME, _syncDirection.getValue());
    jsonGenerator.writeStringField(NAME_FIELDNAME, _name);
    jsonGenerator.writeStringField(IS_ATTACHMENT_FIELDNAME, _isAttachment ? "true" : "false");
    jsonGenerator.writeEndObject();
  }

  private static final String    ID_FIELDNAME            = "id";

  private static final String    SERVER_GEN_FIELDNAME    = "serverGen";
  private static final String    CLIENT_GEN_FIELDNAME    = "clientGen";
  private static final String    SYNC_DIRECTION_FIELDNAME = "syncDirection";
  private static final String    NAME_FIELDNAME          = "name";
  private static final String    IS_ATTACHMENT_FIELDNAME = "isAttachment";
  
  private static final long      serialVersionUID        = 1L;

  /**
   * Stays -1 until it is read from JSON or set.
   */
  private int                    _layerId                = -1;
  private long                   _serverGen              = 0;
  private long                   _clientGen              = 0;
  private SyncDirection          _syncDirection;
  private boolean                _isAttachment;
  private String                 _name;
}

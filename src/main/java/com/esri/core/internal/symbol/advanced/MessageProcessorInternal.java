/*
 * Wraps a native message processor that the constructor creates and identifies by a handle, and
 * forwards each public call to a static native function with that handle. Messages cross the
 * boundary as typed JSON: the create methods parse native JSON into a Message's properties, and
 * processMessage serializes those properties back. getGraphic rebuilds a Graphic from a native
 * string array holding geometry, symbol and attribute JSON and a z-order. Message types are
 * fetched from native code once and then cached.
 */
package com.esri.core.internal.symbol.advanced;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.FeatureUtil;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.advanced.Message;

import java.util.HashMap;

import org.codehaus.jackson.JsonParser;

public class MessageProcessorInternal {

  private String[] messageTypes;
  /**
   * -1 means no native processor; several methods check it and return null, an empty Message or
   * false instead of calling native code.
   */
  protected long nativeHandle = -1;

  private SpatialReference defaultReference = SpatialReference.create(4326);
  
  String name;
  private long sourceId;
  protected String label;
  private long mapId;

  public MessageProcessorInternal(String name, long sourceId, long mapId, String label, double timeOffset){
    this.name = name;
    this.sourceId = sourceId;
    this.label = label;
    this.mapId = mapId;
    // The native processor is created once here, and every later native call is given this handle.
    nativeHandle = nativeCreateMessageProcessor(this.name, this.sourceId, this.mapId, this.label, timeOffset);
  }

  static private native long nativeCreateMessageProcessor(String name, long sourceId, long mapId, String startPointUuid, double timeOffset);

  /**
   * Returns spatial reference used, by default by the Message Processor, when 
   * constructing geometries, or null if one is not set.
   */
  public SpatialReference getDefaultSpatialReference(){
    if(nativeHandle == -1){
      return null;
    }
    SpatialReference ref = null;
    // Native code returns an id string and a WKT string, or null (which yields null); a
    // non-negative id wins, e.g. ["4326", wkt] gives create(4326), while ["-1", wkt] builds the
    // reference from the WKT.
    String[] sref = nativeGetDefaultSpatialReference(nativeHandle); 
    if(sref != null){
      int id = Integer.parseInt(sref[0]);
      String wkt = sref[1];
      if(id >= 0){
        ref = SpatialReference.create(id);
      } else {
        ref = SpatialReference.create(wkt);
      }
    }
    return ref;

  }

  private static native String[] nativeGetDefaultSpatialReference(long mp);

  /**
   * Returns new message processable by this Message Processor type.
   * @return the new message 
   */
  public Message createMessageFromGraphic(Graphic graphic){
    Message message = new Message();
    if(nativeHandle == -1){
      return message;
    }
    // Only the graphic's uid is passed; native code builds the message JSON from it.
    int id = graphic.getUid();
    String json = nativeCreateMessageFromGraphicID(nativeHandle, id);
    // The cast assumes parseTypedJsonMap yields a HashMap; any other Map type throws
    // ClassCastException.
    HashMap<String, Object> map = (HashMap<String, Object>) JsonUtils.parseTypedJsonMap(json);
    message.setProperties(map);
    return message;
  }

  private static native String nativeCreateMessageFromGraphicID(long mp, int graphicID);
  
  /**
   * Returns new message processable by this Message Processor type.
   * @return the new message 
   */
  public Message createMessage(String messageJson){
    Message message = new Message();
    if(nativeHandle == -1){
      return message;
    }
    String json = nativeCreateMessageFrom(nativeHandle, messageJson);
    HashMap<String, Object> map = (HashMap<String, Object>) JsonUtils.parseTypedJsonMap(json);
    message.setProperties(map);
    return message;
  }

  private static native String nativeCreateMessageFrom(long mp, String messageJson);
  
  /**
   * Sets the default spatial reference to be used when constructing geometries.
   */
  public void setDefaultSpatialReference(SpatialReference reference){
    // The reference must not be null; both its id and its WKT text are passed so native code
    // receives either form.
    nativeSetDefaultSpatialReference(nativeHandle, reference.getID(), reference.getText());
  }

  private static native void nativeSetDefaultSpatialReference(long mp, int sref, String wkt);

  /**
   * Processes the given message. 
   * @return true if message was processed successfully, false otherwise
   */
  public boolean processMessage(Message message){
    if(nativeHandle == -1){
      return false;
    }
    // The properties travel as a typed JSON array together with the message ID.
    return nativeProcessMessage(nativeHandle, message.getID(), JsonUtils.mapToTypedJsonArray(message.getProperties()));
  }

  private static native boolean nativeProcessMessage(long mp, String messageID, String messageJson);

  public long getSourceId(){
    return this.sourceId;
  }


  public Graphic getGraphic(String entityUUID){
    // An id of 0 means native code has no graphic for this entity, so the details are not fetched.
    int graphicID = nativeGetGraphicID(nativeHandle, entityUUID);
    if(graphicID == 0){
      return null;
    }

    // Slot layout read below: [0] geometry JSON, [1] symbol JSON, [2] attributes JSON, [4]
    // z-order; slot 3 is not read.
    String[] info = nativeGetGraphic(nativeHandle, entityUUID);
    if(info.length == 0){
      return null;
    }

    String geometryInfo = info[0];
    Geometry geometry = null;
    // A graphic needs a geometry, so null, empty or unparsable geometry text makes the method
    // return null.
    if(geometryInfo != null && geometryInfo.length() != 0){
      JsonParser parser;
      try {
        parser = JsonUtils.createParserFromString(geometryInfo);
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }

      MapGeometry mapGeometry = GeometryEngine.jsonToGeometry(parser);
      geometry = mapGeometry.getGeometry();
    } else {
      return null;
    }

    String symbolInfo = info[1];
    Symbol symbol = null;
    JsonParser jsonParser =null;
    // The symbol is optional: null or unparsable text leaves it null and the graphic is still
    // built.
    if(symbolInfo != null){
      try {
        jsonParser = JsonUtils.createParserFromString(symbolInfo);
      } catch(Exception e){
        e.printStackTrace();
      }
    }

    if(jsonParser != null){
      symbol = JsonUtils.readSymbolSafely(jsonParser);
    }

    String attributeInfo = info[2];
    // Cleared so the symbol's parser cannot make unparsable attribute text look parsed.
    jsonParser = null;
    HashMap<String, Object> attributes = null;

    if(attributeInfo != null){
      try {
        jsonParser = JsonUtils.createParserFromString(attributeInfo);
      } catch(Exception e){
        e.printStackTrace();
      }
    }

    // The parser serves only as a check that the text parses; the map is parsed again from the
    // string, and missing attributes give an empty map rather than null.
    if(jsonParser != null){
      attributes = (HashMap<String, Object>) JsonUtils.parseTypedJsonMap(attributeInfo);
    } else {
      attributes = new HashMap<String, Object>();
    }
    int zOrder = 0;
    // A missing or non-numeric slot 4 throws here, and the z-order stays 0.
    try {
      zOrder = Integer.parseInt(info[4]);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return FeatureUtil.newGraphic(graphicID, geometry, symbol, attributes, zOrder);
  }

  private static native String[] nativeGetGraphic(long mp, String entityUUID);

  private static native int nativeGetGraphicID(long mp, String entityUUID);


  public String[] getMessageTypes(){
    // Only a non-null result is cached; a null from native code is requested again on the next
    // call.
    if(this.messageTypes == null){
      this.messageTypes = nativeGetMessageTypes(nativeHandle);
    }
    return this.messageTypes;
  }

  private static native String[] nativeGetMessageTypes(long mp);
  
  private static final String WKT_SUFFIX = "_WKT"; 
  private static final String WKID_SUFFIX = "_WKID";
  private static final String ID_SUFFIX = "_ID";
  
}

/*
 * Reads and writes a JSON array of LayerSyncInfo entries. fromJson delegates each element to
 * LayerSyncInfo.fromJson, and toJson and toJsonForRest share one writer that differs only in
 * whether layers set to NONE are skipped.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import lombok.SneakyThrows;

/**
 * The list of layers which will always belong to the child replica.
 */
public class LayerSyncInfos extends ArrayList<LayerSyncInfo>
{
  
  @SneakyThrows
  public static LayerSyncInfos fromJson(JsonParser jsonParser)
    throws JsonParseException
  {
    LayerSyncInfos layerSyncInfos = new LayerSyncInfos();

    // The parser must already sit on the array start. Each element is then read until END_ARRAY,
    // and a null from a non-object element is still added.
    while(jsonParser.nextToken()!=JsonToken.END_ARRAY)
    {
      LayerSyncInfo lInfo = LayerSyncInfo.fromJson(jsonParser);
      layerSyncInfos.add(lInfo);
    }

    return layerSyncInfos;
  }
  
  @SneakyThrows
  private String toJsonInternal(boolean isRest) {
    StringWriter stringWriter = new StringWriter();

    JsonGenerator jsonGenerator = null;
    try
    {
      jsonGenerator = JsonUtils.createGenerator(stringWriter);
      jsonGenerator.writeStartArray();
      for (LayerSyncInfo info : this) {
        // For example, three layers with one set to NONE give a two-element array for REST, but a
        // three-element array from toJson.
        if (isRest && info.getSyncDirection() == SyncDirection.NONE) {
          continue; // don't include layers w/ "None" sync direction on
                    // REST requests
        }
        info.toJson(jsonGenerator);
      }
      jsonGenerator.writeEndArray();
    } finally {
      if(jsonGenerator!=null) {
        try {
          jsonGenerator.close();
        } catch(IOException e) {
          e.printStackTrace();
        }
      }
    }

    // The writer is read only after close in finally, which flushes the generator's buffered
    // output into it.
    return stringWriter.toString();
  }

  public String toJson() {
    return toJsonInternal(false);
  }

  String toJsonForRest() {
    return toJsonInternal(true);
  }

  private static final long serialVersionUID = 1L;
}

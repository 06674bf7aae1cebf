package com.esri.core.internal.map;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.Field;
import com.esri.core.map.LayerSource;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class contain definition information about a layer in a map, contains
 * access to metadata regarding the layer
 */
public class LayerDefinition {

  private String alias;

  private String name;

  private DrawingInfo drawingInfo;

  private ArrayList fields;

  private boolean hasAttachments;

  private List templates;

  private String type;
  private String id;

  private LayerSource source;

  /**
   * minScale and maxScale stay 0 when the JSON does not contain them.
   */
  private double minScale;

  private double maxScale;
  
  private String objectIdField;

  private String description;

  private String copyrightText;
  
  private String displayName;

  /**
   * Reads one JSON layer object field by field, and returns null unless the parser is at
   * START_OBJECT. Unhandled keys are skipped together with their nested content, so the loop only
   * ever sees the object's own top-level keys.
   */
  public static LayerDefinition parse(JsonParser jp) throws IOException, ClassNotFoundException, IllegalAccessException,
      InstantiationException, NoSuchMethodException, InvocationTargetException {
    if (!JsonUtils.isStartObject(jp)) {
      return null;
    }

    LayerDefinition info = new LayerDefinition();
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String currentName = jp.getCurrentName();
      // After this step, scalar values can be read directly. Object and array values start at
      // their opening token, which the nested fromJson parsers expect.
      jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
      if ("definitionExpression".equals(currentName)) {
        // The definition expression is stored in alias, which getDefinitionExpression returns.
        info.alias = jp.getText();
      } else if ("id".equals(currentName)) {
        info.id = jp.getText();
        continue;
      } else if ("hasAttachments".equals(currentName)) {
        info.hasAttachments = jp.getBooleanValue();
      } else if ("drawingInfo".equals(currentName)) {
        info.drawingInfo = DrawingInfo.fromJson(jp);
      } else if ("fields".equals(currentName)) {
        // When the value is not an array, fields is still set to an empty list rather than null.
        info.fields = new ArrayList();
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            // Each element is handed to Field.fromJson at its first token. The loop ends at the
            // array's END_ARRAY.
            Field f = Field.fromJson(jp);
            info.fields.add(f);
          }
        }
      } else if ("type".equals(currentName)) {
        info.type = jp.getText();
      } else if ("templates".equals(currentName)) {
        // Unlike fields, templates stays null when the value is not an array.
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
          info.templates = new ArrayList();
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            info.templates.add(FeatureTemplate.fromJson(jp));
          }
        }
      } else if ("source".equals(currentName)) {
        info.source = LayerSource.fromJson(jp);
      } else if ("minScale".equals(currentName)) {
        info.minScale = jp.getDoubleValue();
      } else if ("maxScale".equals(currentName)) {
        info.maxScale = jp.getDoubleValue();
      }
      else if("hasAttachments".equals(currentName)){
        info.hasAttachments = jp.getBooleanValue();
      }
      else if("objectIdField".equals(currentName)){
            info.objectIdField = jp.getText();
      }
      else if("name".equals(currentName)){
        info.name = jp.getText();
      }
      else if("description".equals(currentName)){
        info.description = jp.getText();
      }
      else if("copyrightText".equals(currentName)){
        info.copyrightText = jp.getText();
      }
      else if("displayName".equals(currentName)){
        info.displayName = jp.getText();
      }
      else{
        // Skips the nested object or array of an unhandled key; for a scalar value this does
        // nothing.
        jp.skipChildren();
      }
    }
    return info;
  }

  /**
   * Returns the alias
   * 
   * @return alias
   */
  public String getAlias() {
    return displayName;
  }

  /**
   * Drawing information of a layer. Can be null.
   * 
   * @return The drawing info.
   */
  public DrawingInfo getDrawingInfo() {
    return drawingInfo;
  }

  /**
   * The fields of a layer. Can be null. See Field
   * 
   * @return The fields.
   */
  public ArrayList getFields() {
    return fields;
  }

  /**
   * Has attachments means the layer contains attachments for each feature.
   * 
   * @return True if the layer has attachments, otherwise, false.
   */
  public boolean hasAttachments() {
    return hasAttachments;
  }

  /**
   * The name of the layer.
   * 
   * @return The name of the layer.
   */
  public String getName() {
    return name;
  }

  /**
   * The list of feature templates. Can be null. See FeatureTemplate
   * 
   * @return The feature templates.
   */
  public List getTemplates() {
    return templates;
  }

  public String getDescription() {
    return description;
  }

  public String getCopyrightText() {
    return copyrightText;
  }

  public String getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  /**
   * If provided, it is the definition expression specified to the layer.
   * 
   * @return The definition expression
   */
  public String getDefinitionExpression() {
    return this.alias;
  }

  /**
   * Source information of a layer. Can be null.
   * 
   * @return The source information
   */
  public LayerSource getSource() {
    return this.source;
  }

  public double getMinScale() {
    return minScale;
  }

  public double getMaxScale() {
    return maxScale;
  }
  
  /** The primary key field Name for the layer
   * @return The object id field name.
   */
  public String getObjectIdField(){
   return objectIdField;  
  }

  @Override
  public String toString() {
    return "LayerDefinition [mDefinitionExpression=" + alias + ", mMaxScale=" + maxScale + ", mMinScale=" + minScale
        + ", mName=" + name + ", mSource=" + (source == null ? null : source.getType()) + "]";
  }

}

/*
 * Carries a query result between Jackson JSON and Java. fromJson fills the fields from one JSON
 * object, and toJson writes them back under the same member names, projecting each graphic's
 * geometry into the set's spatial reference when both references are known and differ. Getters and
 * setters let callers read or build a set in between. Graphics and object ids are each left null
 * when their JSON member is absent.
 */
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * A set of features as a query returns it: the graphics, their spatial reference and fields, or,
 * for an ids-only query, the object ids.
 */
public class FeatureSet {

  /**
   * As read by fromJson: null when no features member was present, and an empty array when it was
   * present but empty or not an array.
   */
  private Graphic[] graphics;
  private SpatialReference spatialReference;
  private List<Field> fields;
  private String objectIdFieldName;
  /**
   * Has no accessor; only fromJson sets it and toJson writes it.
   */
  private String globalIdFieldName;
  private String displayFieldName;
  private Geometry.Type geometryType;
  private Integer[] objectIds;
  private boolean exceededTransferLimit;
  /**
   * Insertion-ordered when read by fromJson, so toJson writes the aliases back in the order they
   * were read.
   */
  private Map<String, String> fieldAliases;

  public FeatureSet() {
  }

  public Graphic[] getGraphics() {
    return graphics;
  }

  public void setGraphics(Graphic[] graphics) {
    this.graphics = graphics;
  }

  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  public void setSpatialReference(SpatialReference spatialReference) {
    this.spatialReference = spatialReference;
  }

  public List<Field> getFields() {
    return fields;
  }

  public void setFields(List<Field> fields) {
    this.fields = fields;
  }

  public String getObjectIdFieldName() {
    return objectIdFieldName;
  }

  public void setObjectIdFieldName(String objectIdFieldName) {
    this.objectIdFieldName = objectIdFieldName;
  }

  public String getDisplayFieldName() {
    return displayFieldName;
  }

  public Geometry.Type getGeometryType() {
    return geometryType;
  }

  public void setGeometryType(Geometry.Type geometryType) {
    this.geometryType = geometryType;
  }

  /**
   * The object ids an ids-only query returns; null otherwise.
   */
  public Integer[] getObjectIds() {
    return objectIds;
  }

  public boolean isExceededTransferLimit() {
    return exceededTransferLimit;
  }

  /**
   * Reads a feature set from its JSON object. The parser must be on, or just before,
   * START_OBJECT, otherwise null is returned; it is left on the matching END_OBJECT. Each graphic
   * gets the feature set's spatial reference unless its geometry names its own.
   */
  @SneakyThrows

  public static FeatureSet fromJson(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    FeatureSet featureSet = new FeatureSet();
    // Held as a local list and not stored until the loop ends, because the spatialReference member
    // may come after features, and each graphic needs it to fill in a missing reference.
    List<Graphic> graphics = null;
    // Each pass reads one member name, steps to its value and dispatches on the name; unknown
    // members are skipped whole.
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String name = parser.getCurrentName();
      parser.nextToken();

      if ("features".equals(name)) {
        graphics = new ArrayList<Graphic>();
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            Graphic graphic = Graphic.fromJson(parser);
            // Null results from Graphic.fromJson are dropped rather than kept as holes.
            if (graphic != null) {
              graphics.add(graphic);
            }
          }
        } else {
          parser.skipChildren();
        }
      } else if ("spatialReference".equals(name)) {
        featureSet.spatialReference = SpatialReference.fromJson(parser);
      } else if ("fields".equals(name)) {
        featureSet.fields = new ArrayList<Field>();
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            Field field = Field.fromJson(parser);
            if (field != null) {
              featureSet.fields.add(field);
            }
          }
        } else {
          parser.skipChildren();
        }
      } else if ("fieldAliases".equals(name)) {
        // A non-object value leaves an empty map rather than null, and a repeated alias key keeps
        // its last value.
        featureSet.fieldAliases = new LinkedHashMap<String, String>();
        if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
          while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            featureSet.fieldAliases.put(fieldName, parser.getText());
          }
        }
      } else if ("objectIdFieldName".equals(name)) {
        featureSet.objectIdFieldName = parser.getText();
      } else if ("globalIdFieldName".equals(name)) {
        featureSet.globalIdFieldName = parser.getText();
      } else if ("displayFieldName".equals(name)) {
        featureSet.displayFieldName = parser.getText();
      } else if ("geometryType".equals(name)) {
        featureSet.geometryType = JsonUtils.parseGeometryType(parser.getText());
      } else if ("exceededTransferLimit".equals(name)) {
        featureSet.exceededTransferLimit = parser.getBooleanValue();
      } else if ("objectIds".equals(name)) {
        // A non-array value gives an empty id array; each id is read as an int.
        List<Integer> ids = new ArrayList<Integer>();
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            ids.add(Integer.valueOf(parser.getIntValue()));
          }
        }
        featureSet.objectIds = ids.toArray(new Integer[ids.size()]);
      } else {
        parser.skipChildren();
      }
    }

    // Runs after the loop, once spatialReference is known wherever it appeared. A graphic whose
    // geometry had no reference takes the set's reference, which may itself be null.
    if (graphics != null) {
      for (Graphic graphic : graphics) {
        if (graphic.getSpatialReference() == null) {
          graphic.setSpatialReference(featureSet.spatialReference);
        }
      }
      featureSet.graphics = graphics.toArray(new Graphic[graphics.size()]);
    }
    return featureSet;
  }

  /**
   * Writes the feature set as JSON, the layout fromJson reads. Geometries are written in the
   * feature set's spatial reference.
   */
  @SneakyThrows

  public String toJson() {
    StringWriter writer = new StringWriter();
    // The mapping factory lets attribute values of any type be written as objects.
    JsonGenerator generator = new MappingJsonFactory().createJsonGenerator(writer);
    generator.writeStartObject();
    JsonUtils.writeNonEmptyStringField(generator, "displayFieldName", displayFieldName);
    JsonUtils.writeNonEmptyStringField(generator, "objectIdFieldName", objectIdFieldName);
    JsonUtils.writeNonEmptyStringField(generator, "globalIdFieldName", globalIdFieldName);
    // Skipped for a null type, which has no service name to write.
    if (geometryType != null) {
      JsonUtils.writeNonEmptyStringField(generator, "geometryType",
          JsonUtils.geometryTypeToString(geometryType));
    }
    if (spatialReference != null) {
      generator.writeFieldName("spatialReference");
      // The reference is already JSON text, so it is inserted raw instead of being quoted as a
      // string.
      generator.writeRawValue(JsonUtils.spatialReferenceToJson(spatialReference));
    }
    if (fieldAliases != null) {
      generator.writeObjectFieldStart("fieldAliases");
      for (Map.Entry<String, String> entry : fieldAliases.entrySet()) {
        generator.writeStringField(entry.getKey(), entry.getValue());
      }
      generator.writeEndObject();
    }
    if (fields != null) {
      generator.writeArrayFieldStart("fields");
      for (Field field : fields) {
        generator.writeRawValue(field.toJson());
      }
      generator.writeEndArray();
    }
    if (graphics != null) {
      generator.writeArrayFieldStart("features");
      for (Graphic graphic : graphics) {
        generator.writeStartObject();
        generator.writeFieldName("attributes");
        // Attributes are written for every graphic, even when the map is empty.
        generator.writeObject(graphic.getAttributes());
        if (graphic.getGeometry() != null) {
          generator.writeFieldName("geometry");
          Geometry geometry = graphic.getGeometry();
          // Worked case: with the set in reference A and the graphic in B, the geometry is
          // projected from B to A and labelled A. If the set has no reference, the geometry is
          // written unprojected and labelled B. If the graphic has none, it is written as it is
          // and labelled A.
          SpatialReference graphicSpatialReference = graphic.getSpatialReference();
          if (spatialReference != null && graphicSpatialReference != null
              && !spatialReference.equals(graphicSpatialReference)) {
            geometry = GeometryEngine.project(geometry, graphicSpatialReference, spatialReference);
          }
          generator.writeRawValue(GeometryEngine.geometryToJson(
              spatialReference != null ? spatialReference : graphicSpatialReference,
              geometry));
        }
        if (graphic.getSymbol() != null) {
          generator.writeFieldName("symbol");
          generator.writeRawValue(graphic.getSymbol().toJson());
        }
        generator.writeEndObject();
      }
      generator.writeEndArray();
    }
    // Written as plain numbers, the layout that fromJson's objectIds branch reads with
    // getIntValue.
    if (objectIds != null) {
      generator.writeArrayFieldStart("objectIds");
      for (Integer id : objectIds) {
        generator.writeNumber(id.intValue());
      }
      generator.writeEndArray();
    }
    // Written only when true; fromJson defaults to false, so leaving it out reads back the same.
    if (exceededTransferLimit) {
      generator.writeBooleanField("exceededTransferLimit", true);
    }
    generator.writeEndObject();
    // Closing flushes the generator's buffered output into the writer; reading the writer before
    // this could give incomplete JSON.
    generator.close();
    return writer.toString();
  }

}

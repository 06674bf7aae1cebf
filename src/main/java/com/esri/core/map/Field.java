/*
 * Describes one field of a layer or table and converts it to and from the service's JSON. Type
 * names map to numeric codes by their position in TYPE_NAMES, so code = (index + 1) * 10, and
 * fieldTypeFromString and fieldTypeToString are inverses over those thirteen names.
 * fromJson(JsonParser) reads one field object. fromJson(String) accepts either a bare array or an
 * object holding one under fields, and both shapes go through readFields. toJson writes the
 * members that fromJson reads.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A field of a layer or table: its name, alias, type, length and whether it may be edited or left
 * null. In JSON the type is the service's name ("esriFieldTypeString"...); here it is one of the
 * esriFieldType* codes.
 */
public class Field implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Each code is ten times the one-based position of its name in TYPE_NAMES; a new type needs its
   * name appended there and the next multiple of ten here.
   */
  public static final int esriFieldTypeSmallInteger = 10;
  public static final int esriFieldTypeInteger = 20;
  public static final int esriFieldTypeSingle = 30;
  public static final int esriFieldTypeDouble = 40;
  public static final int esriFieldTypeDate = 50;
  public static final int esriFieldTypeString = 60;
  public static final int esriFieldTypeGeometry = 70;
  public static final int esriFieldTypeOID = 80;
  public static final int esriFieldTypeBlob = 90;
  public static final int esriFieldTypeGlobalID = 100;
  public static final int esriFieldTypeRaster = 110;
  public static final int esriFieldTypeGUID = 120;
  public static final int esriFieldTypeXML = 130;

  private static final String[] TYPE_NAMES = { "esriFieldTypeSmallInteger", "esriFieldTypeInteger",
      "esriFieldTypeSingle", "esriFieldTypeDouble", "esriFieldTypeDate", "esriFieldTypeString",
      "esriFieldTypeGeometry", "esriFieldTypeOID", "esriFieldTypeBlob", "esriFieldTypeGlobalID",
      "esriFieldTypeRaster", "esriFieldTypeGUID", "esriFieldTypeXML" };

  private String name;
  private String alias;
  /**
   * -1 marks a type that was absent or not one of the known names.
   */
  private int fieldType = -1;
  /**
   * -1 means no length was given; toJson then leaves the member out.
   */
  private int length = -1;
  /**
   * Both flags default to true when the JSON omits them.
   */
  private boolean editable = true;
  private boolean nullable = true;
  private Domain domain;

  public Field() {
  }

  /**
   * The type code for a service type name; -1 for an unknown name.
   */
  public static int fieldTypeFromString(String typeName) {
    for (int i = 0; i < TYPE_NAMES.length; i++) {
      if (TYPE_NAMES[i].equals(typeName)) {
        // Example: esriFieldTypeDate sits at index 4, giving (4 + 1) * 10 = 50. A null name
        // matches nothing and yields -1.
        return (i + 1) * 10;
      }
    }
    return -1;
  }

  /**
   * The service type name for a type code; null for an unknown code.
   */
  public static String fieldTypeToString(int fieldType) {
    // Example: 50 gives index 4, esriFieldTypeDate. 55 fails the multiple-of-ten test, while 0
    // gives index -1 and 140 gives index 13, both out of range; each of these returns null.
    int index = fieldType / 10 - 1;
    if (fieldType % 10 != 0 || index < 0 || index >= TYPE_NAMES.length) {
      return null;
    }
    return TYPE_NAMES[index];
  }

  /**
   * Reads one field from its JSON object. The parser must be on START_OBJECT, otherwise null is
   * returned; it is left on the matching END_OBJECT.
   */
  @SneakyThrows

  public static Field fromJson(JsonParser parser) {
    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    Field field = new Field();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = parser.getCurrentName();
      parser.nextToken();

      if ("name".equals(fieldName)) {
        field.name = parser.getText();
      } else if ("alias".equals(fieldName)) {
        field.alias = parser.getText();
      } else if ("type".equals(fieldName)) {
        field.fieldType = fieldTypeFromString(parser.getText());
      } else if ("length".equals(fieldName)) {
        field.length = parser.getIntValue();
      } else if ("editable".equals(fieldName)) {
        field.editable = parser.getBooleanValue();
      } else if ("nullable".equals(fieldName)) {
        field.nullable = parser.getBooleanValue();
      } else if ("domain".equals(fieldName)) {
        field.domain = Domain.fromJson(parser);
      } else {
        parser.skipChildren();
      }
    }
    // A field without an alias shows its name.
    if (field.alias == null) {
      field.alias = field.name;
    }
    return field;
  }

  /**
   * Reads a list of fields from JSON text: an array of fields, or an object whose "fields" member
   * is that array.
   */
  @SneakyThrows

  public static List<Field> fromJson(String json) {
    List<Field> fields = new ArrayList<Field>();
    JsonParser parser = JsonUtils.createParserFromString(json);
    // The first token decides the shape: an object is searched for a fields member, and anything
    // else goes to readFields, which needs an array.
    JsonToken token = parser.nextToken();
    if (token == JsonToken.START_OBJECT) {
      while (parser.nextToken() != JsonToken.END_OBJECT) {
        String name = parser.getCurrentName();
        parser.nextToken();
        // Several fields members all append to the same list.
        if ("fields".equals(name)) {
          readFields(parser, fields);
        } else {
          parser.skipChildren();
        }
      }
    } else {
      readFields(parser, fields);
    }
    parser.close();
    return fields;
  }

  /**
   * Expects the parser on the value token; a non-array value is skipped whole and adds nothing, so
   * the list may come back empty.
   */
  private static void readFields(JsonParser parser, List<Field> fields) throws IOException {
    if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
      parser.skipChildren();
      return;
    }
    while (parser.nextToken() != JsonToken.END_ARRAY) {
      // Resolves to the JsonParser overload, which leaves the parser on the field's END_OBJECT so
      // nextToken reaches the next element.
      Field field = fromJson(parser);
      if (field != null) {
        fields.add(field);
      }
    }
  }

  @SneakyThrows

  public String toJson() {
    StringWriter writer = new StringWriter();
    JsonGenerator generator = JsonUtils.createGenerator(writer);
    generator.writeStartObject();
    JsonUtils.writeNonEmptyStringField(generator, "name", name);
    JsonUtils.writeNonEmptyStringField(generator, "alias", alias);
    JsonUtils.writeNonEmptyStringField(generator, "type", fieldTypeToString(fieldType));
    if (length >= 0) {
      generator.writeNumberField("length", length);
    }
    // Written every time, unlike length and domain, so a reader always sees both flags.
    generator.writeBooleanField("editable", editable);
    generator.writeBooleanField("nullable", nullable);
    if (domain != null) {
      generator.writeFieldName("domain");
      // The domain supplies its own JSON text, inserted raw as the member's value.
      generator.writeRawValue(domain.toJson());
    }
    generator.writeEndObject();
    // Closing flushes the generator into the writer before its text is taken.
    generator.close();
    return writer.toString();
  }

  public String getName() {
    return name;
  }

  public String getAlias() {
    return alias;
  }

  public int getFieldType() {
    return fieldType;
  }

  public int getLength() {
    return length;
  }

  public boolean isEditable() {
    return editable;
  }

  public boolean isNullable() {
    return nullable;
  }

  public Domain getDomain() {
    return domain;
  }

  @Override
  public String toString() {
    // Reports the type by its service name, or null for an unknown code; the domain is not
    // included.
    return "Field [name=" + name + ", alias=" + alias + ", type=" + fieldTypeToString(fieldType)
        + ", length=" + length + ", editable=" + editable + ", nullable=" + nullable + "]";
  }

}

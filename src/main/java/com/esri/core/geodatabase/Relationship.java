/*
 * Reads relationship descriptions from a Jackson token stream and finds the related table on
 * demand through the owning geodatabase. listFromJson walks an object looking for a
 * "relationships" array and hands each element to fromJson. fromJson fills the id, name, key
 * field, cardinality, role and composite flag from matching keys and skips all other keys.
 * Cardinality and role strings are mapped to the nested enums by their stored values. The related
 * table id is kept so that getRelatedTable can look the table up later, unless setRelatedTable has
 * already supplied it.
 */
package com.esri.core.geodatabase;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * @see com.esri.core.geodatabase.Geodatabase
 */
public class Relationship {

  /**
   * Id read from the "relatedTableId" key; getRelatedTable compares it with each table's layer
   * service info id.
   */
  private int relatedTableId;
  /**
   * Set through setRelatedTable; when non-null, getRelatedTable returns it without searching.
   */
  private GeodatabaseFeatureTable relatedTable;
  private Geodatabase geodatabase;

  int id;
  String name;
  String keyField;

  Cardinality cardinality;
  Role role;

  boolean composite;

  public static Relationship fromJson(JsonParser parser, Geodatabase geodatabase) throws JsonParseException, IOException {

    // A RuntimeException is thrown unless JsonUtils.isStartObject accepts the parser's current
    // position; keys missing from the JSON leave fields at 0, null or false.
    if (!JsonUtils.isStartObject(parser)) {
      throw new RuntimeException("Illegal format for relationships.");
    }
    Relationship relationship = new Relationship();
    relationship.geodatabase = geodatabase;

    // Each pass reads a field name, advances to its value and reads the value; the loop stops at
    // this object's END_OBJECT.
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String f = parser.getCurrentName();
      parser.nextToken();

      if ("id".equals(f)) {
        relationship.id = parser.getIntValue();
      } else if ("name".equals(f)) {
        relationship.name = parser.getText();
      } else if ("relatedTableId".equals(f)) {
        relationship.relatedTableId = parser.getIntValue();
      } else if ("cardinality".equals(f)) {
        // An unknown cardinality string yields null rather than an error:
        // "esriRelCardinalityOneToMany" gives ONE_TO_MANY, while any unlisted text gives null.
        relationship.cardinality = Cardinality.get(parser.getText());
      } else if ("role".equals(f)) {
        relationship.role = Role.get(parser.getText());
      } else if ("keyField".equals(f)) {
        relationship.keyField = parser.getText();
      } else if ("composite".equals(f)) {
        relationship.composite = parser.getBooleanValue();
      } else {
        // skipChildren moves past a nested object or array value so its inner tokens are not read
        // as keys of this object; for a scalar value it does nothing.
        parser.skipChildren();
      }
    }
    return relationship;
  }

  /**
   * A null geodatabase is rejected first because every parsed Relationship keeps it for later
   * table lookup. Returns null, not an empty list, when the parser is not at an object, and an
   * empty list when the object has no "relationships" key.
   */
  public static List listFromJson(JsonParser parser, Geodatabase geodatabase) throws JsonParseException, IOException {
    if (geodatabase == null) {
      throw new RuntimeException("Geodatabase can't be null.");
    }
    List list = new ArrayList();

    if (!JsonUtils.isStartObject(parser)) {
      return null;
    }

    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String f = parser.getCurrentName();
      parser.nextToken();
      if ("relationships".equals(f)) {
        // A "relationships" value that is not an array adds nothing; for an array, each nextToken
        // lands on an element's START_OBJECT, which fromJson consumes up to its END_OBJECT.
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            list.add(Relationship.fromJson(parser, geodatabase));
          }
        }
      } else {
        parser.skipChildren();
      }
    }

    return list;
  }

  int getRelatedTableId() {
    return relatedTableId;
  }

  void setRelatedTable(GeodatabaseFeatureTable table) {
    relatedTable = table;
  }

  public Cardinality getCardinality() {
    return cardinality;
  }

  public int getId() {
    return id;
  }

  public String getKeyField() {
    return keyField;
  }

  public String getName() {
    return name;
  }

  public GeodatabaseFeatureTable getRelatedTable() {

    // A found table is returned but not stored, so each call without a preset table scans
    // geodatabase.getGeodatabaseTables() again; null means no table has the matching id.
    if (relatedTable != null) {
      return relatedTable;
    }
    List<GeodatabaseFeatureTable> tables = geodatabase.getGeodatabaseTables();
    for (GeodatabaseFeatureTable table : tables) {
      if (table.getLayerServiceInfo().getId() == relatedTableId) {
        return table;
      }
    }
    return null;
  }

  public Role getRole() {
    return role;
  }

  /**
   * @return true if the relationship is composite, otherwise false.
   */
  public boolean isComposite() {
    return composite;
  }

  @Override
  public String toString() {
    return "Relationship [id=" + id + ", name=" + name + "]";
  }

  public enum Cardinality {
      ONE_TO_ONE("esriRelCardinalityOneToOne"),
      ONE_TO_MANY("esriRelCardinalityOneToMany"),
      MANY_TO_MANY("esriRelCardinalityManyToMany");
    
      String value;
    
      private Cardinality(String value) {
          this.value = value;
      }
    
      /**
       * Linear scan over the constants with an exact, case-sensitive comparison of stored values;
       * a null or unknown string returns null.
       */
      public static Cardinality get(String s) {
          Cardinality cardinalities[] = values();
          int i = cardinalities.length;
          for (int j = 0; j < i; j++) {
              Cardinality cardinality = cardinalities[j];
              if (cardinality.getValue().equals(s)) return cardinality;

          }
          return null;
      }
    
      public final String getValue() {
          return value;
      }
    
      /**
       * Shows both the constant name and its stored value, e.g.
       * ONE_TO_ONE(esriRelCardinalityOneToOne).
       */
      public final String toString() {
          return (super.toString() + "(" + value + ")");
      }
  }

  public enum Role {
      ORIGIN("esriRelRoleOrigin"),
      DESTINATION("esriRelRoleDestination");
    
      String value;
    
      private Role(String value) {
          this.value = value;
      }
    
    
      public final String getValue() {
          return value;
      }
    
      /**
       * Same exact-match lookup as Cardinality.get: "esriRelRoleOrigin" gives ORIGIN, and any
       * unlisted string gives null.
       */
      public static Role get(String s) {
          Role roles[] = values();
          int i = roles.length;
          for (int j = 0; j < i; j++) {
              Role role = roles[j];
              if (role.getValue().equals(s)) return role;

          }
          return null;
      }
    
      public final String toString() {
          return (super.toString() + "(" + value + ")");
      }
  }
}

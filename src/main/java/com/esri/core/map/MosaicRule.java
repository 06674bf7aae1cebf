/*
 * Holds the settings for mosaicking rasters and converts them to and from JSON. Method and
 * operation are kept as int codes, with -1 meaning unset, next to filters (where clause, object
 * ids, lock raster ids), sort settings, a viewpoint point and an item rendering raster function.
 * fromJson reads an object from a Jackson pull parser and turns the method and operation strings
 * into codes through parseMethod and parseOperation. toJson goes back through switch statements
 * that use the same string constants. The copy constructor duplicates the arrays, viewpoint and
 * rendering rule, and equals and hashCode compare all eleven instance fields.
 */
package com.esri.core.map;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.ArrayUtils;
import com.esri.core.internal.util.TextUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * Mosaic rule: method, operation, filters and sorting used to mosaic rasters.
 */
public class MosaicRule implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Codes for the method field, each paired with one string constant in parseMethod and in the
   * toJson switch; METHOD_NONE (0) is a real value written as esriMosaicNone, distinct from the
   * unset value -1.
   */
  public static final int METHOD_ATTRIBUTE = 1;
  public static final int METHOD_CENTER = 2;
  public static final int METHOD_LOCKRASTER = 3;
  public static final int METHOD_NADIR = 4;
  public static final int METHOD_NONE = 0;
  public static final int METHOD_NORTHWEST = 5;
  public static final int METHOD_SEAMLINE = 6;
  public static final int METHOD_VIEWPOINT = 7;

  /**
   * Codes for the operation field; no code is 0, so an operation of 0 matches no toJson case and
   * is left out of the output.
   */
  public static final int OPERATION_BLEND = 1;
  public static final int OPERATION_FIRST = 2;
  public static final int OPERATION_LAST = 3;
  public static final int OPERATION_MAX = 4;
  public static final int OPERATION_MEAN = 5;
  public static final int OPERATION_MIN = 6;
  public static final int OPERATION_SUM = 7;

  /**
   * JSON keys and wire values shared by fromJson and toJson, so renaming one changes both reading
   * and writing.
   */
  private static final String ASCENDING_KEY = "ascending";
  private static final String ATTRIBUTE_METHOD_VALUE = "esriMosaicAttribute";
  private static final String BLEND_OPERATION_VALUE = "MT_BLEND";
  private static final String CENTER_METHOD_VALUE = "esriMosaicCenter";
  private static final String FIDS_KEY = "fids";
  private static final String FIRST_OPERATION_VALUE = "MT_FIRST";
  private static final String ITEM_RENDERING_RULE_KEY = "itemRenderingRule";
  private static final String LAST_OPERATION_VALUE = "MT_LAST";
  private static final String LOCK_RASTER_IDS_KEY = "lockRasterIds";
  private static final String LOCK_RASTER_METHOD_VALUE = "esriMosaicLockRaster";
  private static final String MAX_OPERATION_VALUE = "MT_MAX";
  private static final String MEAN_OPERATION_VALUE = "MT_MEAN";
  private static final String MIN_OPERATION_VALUE = "MT_MIN";
  private static final String MOSAIC_METHOD_KEY = "mosaicMethod";
  private static final String MOSAIC_OPERATION_KEY = "mosaicOperation";
  private static final String NADIR_METHOD_VALUE = "esriMosaicNadir";
  private static final String NONE_METHOD_VALUE = "esriMosaicNone";
  private static final String NORTHWEST_METHOD_VALUE = "esriMosaicNorthwest";
  private static final String SEAMLINE_METHOD_VALUE = "esriMosaicSeamline";
  private static final String SORT_FIELD_KEY = "sortField";
  private static final String SORT_VALUE_KEY = "sortValue";
  private static final String SUM_OPERATION_VALUE = "MT_SUM";
  private static final String VIEWPOINT_KEY = "viewpoint";
  private static final String VIEWPOINT_METHOD_VALUE = "esriMosaicViewpoint";
  private static final String WHERE_KEY = "where";

  /**
   * Maps a wire string to a METHOD_ code by exact, case-sensitive comparison; text failing
   * TextUtil.isNotEmpty or matching no constant yields -1. For example "esriMosaicNadir" gives 4,
   * while "esrimosaicnadir" gives -1.
   */
  private static int parseMethod(String method) {
    int result = -1;
    if (TextUtil.isNotEmpty(method)) {
      if (method.equals(MosaicRule.ATTRIBUTE_METHOD_VALUE)) {
        result = MosaicRule.METHOD_ATTRIBUTE;
      } else if (method.equals(MosaicRule.CENTER_METHOD_VALUE)) {
        result = MosaicRule.METHOD_CENTER;
      } else if (method.equals(MosaicRule.NONE_METHOD_VALUE)) {
        result = MosaicRule.METHOD_NONE;
      } else if (method.equals(MosaicRule.LOCK_RASTER_METHOD_VALUE)) {
        result = MosaicRule.METHOD_LOCKRASTER;
      } else if (method.equals(MosaicRule.NADIR_METHOD_VALUE)) {
        result = MosaicRule.METHOD_NADIR;
      } else if (method.equals(MosaicRule.NORTHWEST_METHOD_VALUE)) {
        result = MosaicRule.METHOD_NORTHWEST;
      } else if (method.equals(MosaicRule.SEAMLINE_METHOD_VALUE)) {
        result = MosaicRule.METHOD_SEAMLINE;
      } else if (method.equals(MosaicRule.VIEWPOINT_METHOD_VALUE)) {
        result = MosaicRule.METHOD_VIEWPOINT;
      }
    }
    return result;
  }

  /**
   * Same scheme for operations: "MT_SUM" gives 7, anything unknown or empty gives -1, which toJson
   * treats as unset.
   */
  private static int parseOperation(String operation) {
    int result = -1;
    if (TextUtil.isNotEmpty(operation)) {
      if (operation.equals(MosaicRule.FIRST_OPERATION_VALUE)) {
        result = MosaicRule.OPERATION_FIRST;
      } else if (operation.equals(MosaicRule.LAST_OPERATION_VALUE)) {
        result = MosaicRule.OPERATION_LAST;
      } else if (operation.equals(MosaicRule.BLEND_OPERATION_VALUE)) {
        result = MosaicRule.OPERATION_BLEND;
      } else if (operation.equals(MosaicRule.MAX_OPERATION_VALUE)) {
        result = MosaicRule.OPERATION_MAX;
      } else if (operation.equals(MosaicRule.MEAN_OPERATION_VALUE)) {
        result = MosaicRule.OPERATION_MEAN;
      } else if (operation.equals(MosaicRule.MIN_OPERATION_VALUE)) {
        result = MosaicRule.OPERATION_MIN;
      } else if (operation.equals(MosaicRule.SUM_OPERATION_VALUE)) {
        result = MosaicRule.OPERATION_SUM;
      }
    }
    return result;
  }

  /**
   * Creates a mosaic rule from the given pullparser.
   *
   * @param jsonParser the pull parser, positioned at the start of the object.
   * @return the newly constructed object, or null if the parser is not at the start of an object
   * @throws IOException if any parsing error
   */
  public static MosaicRule fromJson(JsonParser jsonParser) throws IOException {
    // Returns without consuming any token, so the caller's parser position is unchanged.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      return null;
    }

    MosaicRule mr = new MosaicRule();

    // Each pass reads one field name; the loop ends at the END_OBJECT matching the starting
    // START_OBJECT.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) { // iterate over
      // the object.
      String attributeName = jsonParser.getCurrentName();
      // Moves from the field name to its value, so the getText, getIntValue and getBooleanValue
      // calls below read the value rather than the name.
      jsonParser.nextToken();
      if (MOSAIC_METHOD_KEY.equals(attributeName)) {
        // An unrecognized method string stores -1, so a later toJson writes no mosaicMethod.
        mr.method = parseMethod(jsonParser.getText());
      } else if (WHERE_KEY.equals(attributeName)) {
        mr.where = jsonParser.getText();
      } else if (SORT_FIELD_KEY.equals(attributeName)) {
        mr.sortField = jsonParser.getText();
      } else if (SORT_VALUE_KEY.equals(attributeName)) {
        mr.sortValue = jsonParser.getText();
      } else if (ASCENDING_KEY.equals(attributeName)) {
        mr.ascending = jsonParser.getBooleanValue();
      } else if (LOCK_RASTER_IDS_KEY.equals(attributeName)) {
        // The value is read as an array: each nextToken yields one element until END_ARRAY, and an
        // empty array gives a zero-length int array.
        List<Integer> list = new ArrayList<Integer>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          list.add(jsonParser.getIntValue());
        }
        mr.lockRasterIds = ArrayUtils.toIntArray(list);
      } else if (VIEWPOINT_KEY.equals(attributeName)) {
        // Only a Point geometry is kept; other geometry types leave viewpoint null, and
        // viewpointSpatialReference is not set by this parse.
        MapGeometry mg = GeometryEngine.jsonToGeometry(jsonParser);
        if ((mg != null) && (mg.getGeometry() instanceof Point)) {
          mr.viewpoint = (Point) mg.getGeometry();
        }
      } else if (FIDS_KEY.equals(attributeName)) {
        // Same element loop as for lock raster ids; a JSON array [4,9] becomes the int array {4,
        // 9}.
        List<Integer> list = new ArrayList<Integer>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          list.add(jsonParser.getIntValue());
        }
        mr.objectIds = ArrayUtils.toIntArray(list);
      } else if (MOSAIC_OPERATION_KEY.equals(attributeName)) {
        mr.operation = parseOperation(jsonParser.getText());
      } else if (ITEM_RENDERING_RULE_KEY.equals(attributeName)) {
        // The nested object is handed to RasterFunction.fromJson, which reads it from the current
        // token.
        mr.itemRenderingRule = RasterFunction
            .fromJson(jsonParser);
      }
    }
    return mr;
  }

  /**
   * Package-private state; method and operation start at -1 so a new rule writes neither to JSON
   * until set.
   */
  Point viewpoint;
  SpatialReference viewpointSpatialReference;
  int[] objectIds;
  int[] lockRasterIds;
  RasterFunction itemRenderingRule;
  String sortField;
  String where;
  String sortValue;
  int method = -1;
  int operation = -1;
  boolean ascending;

  public MosaicRule() {
  }

  /**
   * Constructor, making deep copy of <code>MosaicRule</code>.
   *
   * @param other {@link MosaicRule} to copy.
   */
  public MosaicRule(MosaicRule other) {
    // A null argument leaves every field at its default, giving the same state as the no-argument
    // constructor.
    if (other != null) {
      this.ascending = other.ascending;
      // Arrays are copied element by element, so later changes to the source's arrays do not reach
      // this copy; strings are shared because they are immutable.
      if (other.lockRasterIds != null) {
        this.lockRasterIds = new int[other.lockRasterIds.length];
        System.arraycopy(other.lockRasterIds, 0, this.lockRasterIds, 0,
            this.lockRasterIds.length);
      } else {
        this.lockRasterIds = null;
      }
      this.method = other.method;
      if (other.objectIds != null) {
        this.objectIds = new int[other.objectIds.length];
        System.arraycopy(other.objectIds, 0, this.objectIds, 0,
            this.objectIds.length);
      } else {
        this.objectIds = null;
      }
      this.operation = other.operation;
      this.sortField = other.sortField;
      this.sortValue = other.sortValue;
      // An empty viewpoint is stored as null; toJson skips empty viewpoints, so the copy's JSON
      // matches the source's.
      if ((other.viewpoint == null) || other.viewpoint.isEmpty()) {
        this.viewpoint = null;
      } else {
        this.viewpoint = other.viewpoint
            .copy();
      }
      this.where = other.where;
      // The spatial reference object is shared between source and copy rather than duplicated.
      this.viewpointSpatialReference = other.viewpointSpatialReference;
      // The rendering rule is rebuilt through RasterFunction's copy constructor so the two rules
      // hold separate instances.
      if (other.itemRenderingRule != null) {
        this.itemRenderingRule = new RasterFunction(
            other.itemRenderingRule);
      }
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class comparison, so an instance of a subclass never equals a plain MosaicRule.
    if (getClass() != obj.getClass()) {
      return false;
    }
    MosaicRule other = (MosaicRule) obj;
    if (this.ascending != other.ascending) {
      return false;
    }
    // Arrays.equals compares contents and treats two null arrays as equal, so {1,2} equals a
    // separate {1,2}.
    if (!Arrays.equals(this.lockRasterIds, other.lockRasterIds)) {
      return false;
    }
    if (this.method != other.method) {
      return false;
    }
    if (!Arrays.equals(this.objectIds, other.objectIds)) {
      return false;
    }
    if (this.operation != other.operation) {
      return false;
    }
    if (this.sortField == null) {
      if (other.sortField != null) {
        return false;
      }
    } else if (!this.sortField.equals(other.sortField)) {
      return false;
    }
    if (this.sortValue == null) {
      if (other.sortValue != null) {
        return false;
      }
    } else if (!this.sortValue.equals(other.sortValue)) {
      return false;
    }
    if (this.viewpoint == null) {
      if (other.viewpoint != null) {
        return false;
      }
    } else if (!this.viewpoint.equals(other.viewpoint)) {
      return false;
    }
    if (this.viewpointSpatialReference == null) {
      if (other.viewpointSpatialReference != null) {
        return false;
      }
    } else if (!this.viewpointSpatialReference
        .equals(other.viewpointSpatialReference)) {
      return false;
    }
    if (this.where == null) {
      if (other.where != null) {
        return false;
      }
    } else if (!this.where.equals(other.where)) {
      return false;
    }
    if (itemRenderingRule == null) {
      if (other.itemRenderingRule != null) {
        return false;
      }
    } else if (!itemRenderingRule.equals(other.itemRenderingRule)) {
      return false;
    }
    return true;
  }

  public RasterFunction getItemRenderingRule() {
    return itemRenderingRule;
  }

  public int[] getLockRasterIds() {
    return lockRasterIds;
  }

  public int getMethod() {
    return method;
  }

  public int[] getObjectIds() {
    return objectIds;
  }

  public int getOperation() {
    return operation;
  }

  public String getSortField() {
    return sortField;
  }

  public String getSortValue() {
    return sortValue;
  }

  public Point getViewpoint() {
    return viewpoint;
  }

  /**
   * @return the spatial reference of the viewpoint.
   */
  public SpatialReference getViewpointSpatialReference() {
    return viewpointSpatialReference;
  }

  public String getWhere() {
    return where;
  }

  @Override
  public int hashCode() {
    // Uses the same eleven fields as equals, so equal rules give equal hashes; 1231 and 1237 are
    // the constants Boolean.hashCode uses for true and false.
    final int prime = 31;
    int result = 1;
    result = prime * result + (ascending ? 1231 : 1237);
    result = prime * result + Arrays.hashCode(lockRasterIds);
    result = prime * result + method;
    result = prime * result + Arrays.hashCode(objectIds);
    result = prime * result + operation;
    result = prime * result + ((sortField == null) ? 0 : sortField.hashCode());
    result = prime * result + ((sortValue == null) ? 0 : sortValue.hashCode());
    result = prime * result + ((viewpoint == null) ? 0 : viewpoint.hashCode());
    result = prime
        * result
        + ((viewpointSpatialReference == null) ? 0 : viewpointSpatialReference
        .hashCode());
    result = prime * result + ((where == null) ? 0 : where.hashCode());
    result = prime
        * result
        + ((itemRenderingRule == null) ? 0 : itemRenderingRule
        .hashCode());
    return result;
  }

  public boolean isAscending() {
    return ascending;
  }

  public void setAscending(boolean ascending) {
    this.ascending = ascending;
  }

  public void setItemRenderingRule(RasterFunction irr) {
    this.itemRenderingRule = irr;
  }

  /**
   * Stores the caller's array itself, unlike the copy constructor, so later edits to that array
   * show in this rule and in its hashCode.
   */
  public void setLockRasterIds(int[] lockRasterIds) {
    this.lockRasterIds = lockRasterIds;
  }

  /**
   * No range check: a code outside 0 to 7 is kept but matches no toJson case and is silently left
   * out of the JSON.
   */
  public void setMethod(int method) {
    this.method = method;
  }

  public void setObjectIds(int[] objectIds) {
    this.objectIds = objectIds;
  }

  public void setOperation(int operation) {
    this.operation = operation;
  }

  public void setSortField(String sortField) {
    this.sortField = sortField;
  }

  public void setSortValue(String sortValue) {
    this.sortValue = sortValue;
  }

  public void setViewpoint(Point viewpoint) {
    this.viewpoint = viewpoint;
  }

  /**
   * Sets the spatial reference of the viewpoint point geometry.
   */
  public void setViewpointSpatialReference(SpatialReference sr) {
    this.viewpointSpatialReference = sr;
  }

  public void setWhere(String where) {
    this.where = where;
  }

  /**
   * Get this object as a String in Json.
   *
   * @return this mosaic rule as a String in Json.
   */
  @SneakyThrows
  public String toJson() {
    // Writes only the fields that are set, except ascending, which is always present.
    StringWriter writer = new StringWriter();
    // MappingJsonFactory attaches an object codec to the generator, which writeObjectField below
    // needs to serialize the int array.
    JsonGenerator jsonWriter = new MappingJsonFactory()
        .createJsonGenerator(writer);

    jsonWriter.writeStartObject();

    // Negative codes are skipped; for example method 4 writes "mosaicMethod":"esriMosaicNadir",
    // while method 9 passes this check but matches no case and writes nothing.
    if (method >= 0) {
      String value = null;
      switch (method) {
        case METHOD_ATTRIBUTE:
          value = MosaicRule.ATTRIBUTE_METHOD_VALUE;
          break;
        case METHOD_CENTER:
          value = MosaicRule.CENTER_METHOD_VALUE;
          break;
        case METHOD_NONE:
          value = MosaicRule.NONE_METHOD_VALUE;
          break;
        case METHOD_LOCKRASTER:
          value = MosaicRule.LOCK_RASTER_METHOD_VALUE;
          break;
        case METHOD_NADIR:
          value = MosaicRule.NADIR_METHOD_VALUE;
          break;
        case METHOD_NORTHWEST:
          value = MosaicRule.NORTHWEST_METHOD_VALUE;
          break;
        case METHOD_SEAMLINE:
          value = MosaicRule.SEAMLINE_METHOD_VALUE;
          break;
        case METHOD_VIEWPOINT:
          value = MosaicRule.VIEWPOINT_METHOD_VALUE;
          break;
      }
      if (value != null) {
        jsonWriter.writeStringField(MOSAIC_METHOD_KEY, value);
      }
    }
    // Where and sortField are written only when non-empty, while sortValue is written whenever it
    // is non-null, even when empty.
    if (TextUtil.isNotEmpty(where)) {
      jsonWriter.writeStringField(WHERE_KEY, where);
    }
    if (TextUtil.isNotEmpty(sortField)) {
      jsonWriter.writeStringField(SORT_FIELD_KEY, sortField);
    }
    if (sortValue != null) {
      jsonWriter.writeStringField(SORT_VALUE_KEY, sortValue);
    }
    // Written even at its default of false, so every output carries an ascending field.
    jsonWriter.writeBooleanField(ASCENDING_KEY, ascending);
    // Omitted when null or empty; otherwise serialized by the codec as a JSON array such as [3,5].
    if ((lockRasterIds != null) && (lockRasterIds.length > 0)) {
      jsonWriter.writeObjectField(LOCK_RASTER_IDS_KEY, lockRasterIds);
    }
    // The ids are written as one string field, not a JSON array: {1,2,3} produces
    // "fids":"[1,2,3]", and an empty array produces "fids":"[]".
    if (objectIds != null) {
      StringBuilder sb = new StringBuilder();
      sb.append('[');
      boolean first = true;
      for (int id : objectIds) {
        if (first) {
          first = false;
        } else {
          sb.append(',');
        }
        sb.append(id);
      }
      sb.append(']');
      jsonWriter.writeStringField(FIDS_KEY, sb.toString());
    }
    // The viewpoint is written as raw JSON built by GeometryEngine.geometryToJson with
    // viewpointSpatialReference, which may be null.
    if ((viewpoint != null) && !viewpoint.isEmpty()) {
      jsonWriter.writeFieldName(VIEWPOINT_KEY);
      jsonWriter.writeRawValue(GeometryEngine.geometryToJson(viewpointSpatialReference,
          viewpoint));
    }
    // Same pattern as the method: for example operation 5 writes "mosaicOperation":"MT_MEAN",
    // while -1 or 0 writes nothing.
    if (operation >= 0) {
      String value = null;
      switch (operation) {
        case OPERATION_BLEND:
          value = MosaicRule.BLEND_OPERATION_VALUE;
          break;
        case OPERATION_FIRST:
          value = MosaicRule.FIRST_OPERATION_VALUE;
          break;
        case OPERATION_LAST:
          value = MosaicRule.LAST_OPERATION_VALUE;
          break;
        case OPERATION_MAX:
          value = MosaicRule.MAX_OPERATION_VALUE;
          break;
        case OPERATION_MEAN:
          value = MosaicRule.MEAN_OPERATION_VALUE;
          break;
        case OPERATION_MIN:
          value = MosaicRule.MIN_OPERATION_VALUE;
          break;
        case OPERATION_SUM:
          value = MosaicRule.SUM_OPERATION_VALUE;
          break;
      }
      if (value != null) {
        jsonWriter.writeStringField(MOSAIC_OPERATION_KEY, value);
      }
    }
    if (itemRenderingRule != null) {
      jsonWriter.writeFieldName(ITEM_RENDERING_RULE_KEY);
      // The rendering rule's own JSON text is inserted verbatim as the field value.
      jsonWriter.writeRawValue(itemRenderingRule.toJson());
    }

    jsonWriter.writeEndObject();

    // Closing flushes the generator into the StringWriter; reading the buffer before this could
    // return partial output.
    jsonWriter.close();

    return writer.getBuffer().toString();
  }

  @Override
  public String toString() {
    // Each id array shows at most its first three elements, so {5,6,7,8} prints as [5, 6, 7], and
    // a null array prints as null.
    return "MosaicRule [ascending=" + ascending + ", lockRasterIds="
        + ((lockRasterIds != null) ? Arrays.toString(Arrays.copyOf(
        lockRasterIds, Math.min(lockRasterIds.length, 3))) : null)
        + ", method=" + method + ", objectIds="
        + ((objectIds != null) ? Arrays.toString(Arrays.copyOf(objectIds,
        Math.min(objectIds.length, 3))) : null) + ", operation="
        + operation + ", sortField=" + sortField + ", sortValue="
        + sortValue + ", viewpoint=" + viewpoint + ", where=" + where
        + ", viewpointSpatialReference=" + viewpointSpatialReference
        + "]";
  }
}

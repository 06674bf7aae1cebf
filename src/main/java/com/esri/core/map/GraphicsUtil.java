package com.esri.core.map;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.TextSymbol;

import java.util.Map;

/**
 * Helpers for graphics read from services and files.
 */
public final class GraphicsUtil {

  /**
   * The attribute a feature collection's text features keep their text in.
   */
  static final String TEXT_ATTRIBUTE = "TEXT";

  private GraphicsUtil() {
  }

  /**
   * The spatial reference the graphic's geometry was read in; null when not known.
   */
  public static SpatialReference getSpatialReference(Graphic graphic) {
    return graphic == null ? null : graphic.getSpatialReference();
  }

  /**
   * A feature collection's text features carry their text as an attribute; this puts it into the
   * text symbol each is drawn with, where that symbol has no text of its own. The attribute is
   * found whatever the case of its name.
   */
  public static void updateTextSymbolsText(FeatureSet featureSet) {
    if (featureSet == null || featureSet.getGraphics() == null) {
      return;
    }
    for (Graphic graphic : featureSet.getGraphics()) {
      if (!(graphic.getSymbol() instanceof TextSymbol)) {
        continue;
      }
      TextSymbol symbol = (TextSymbol) graphic.getSymbol();
      if (symbol.getText() != null && symbol.getText().length() > 0) {
        continue;
      }
      for (Map.Entry<String, Object> entry : graphic.getAttributes().entrySet()) {
        if (TEXT_ATTRIBUTE.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null) {
          symbol.setText(entry.getValue().toString());
          break;
        }
      }
    }
  }

  /**
   * The value a text (from a CSV record, say) stands for in the named field: a number of the
   * field's type, epoch milliseconds for a date, else the text itself. Empty text is null. A field
   * not among the fields keeps the text. A number that does not parse throws
   * NumberFormatException.
   */
  public static Object convertStringFieldValue(String value, String fieldName, Field[] fields) {
    if (value == null || value.length() == 0) {
      return null;
    }
    Field field = null;
    if (fields != null) {
      for (Field f : fields) {
        if (f != null && f.getName() != null && f.getName().equals(fieldName)) {
          field = f;
          break;
        }
      }
    }
    if (field == null) {
      return value;
    }
    String text = value.trim();
    switch (field.getFieldType()) {
    case Field.esriFieldTypeSmallInteger:
      return Short.valueOf(text);
    case Field.esriFieldTypeInteger:
    case Field.esriFieldTypeOID:
      return Integer.valueOf(text);
    case Field.esriFieldTypeSingle:
      return Float.valueOf(text);
    case Field.esriFieldTypeDouble:
      return Double.valueOf(text);
    case Field.esriFieldTypeDate:
      return Long.valueOf(text);
    default:
      return value;
    }
  }

}

package com.esri.android.map.popup;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.popup.PopupFieldInfo;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats the values of a popup's feature for display: coded values by their names, values with
 * the format of their popup field, dates as dates, and texts with {field} placeholders filled in.
 */
public class ArcGISValueFormat {

  /** The format of dates shown to the user. */
  static final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
      DateFormat.SHORT);

  private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");

  final Popup popup;

  public ArcGISValueFormat(Popup popup) {
    this.popup = popup;
  }

  /**
   * Formats a value: a text has its {field} placeholders filled in; any other value is formatted
   * as a value of the popup field.
   */
  public String formatValue(FeatureType featureType, Object value, PopupFieldInfo fieldInfo) {
    if (value instanceof String && fieldInfo == null)
      return formatValue((String) value, featureType);
    return formatFieldValue(featureType, fieldInfo == null ? null : fieldInfo.getFieldName(),
        value, fieldInfo);
  }

  /**
   * @return the text with each {field} replaced by the formatted value of that field of the
   *         popup's feature; null for a null text.
   */
  public String formatValue(String text, FeatureType featureType) {
    if (text == null)
      return null;
    Matcher m = PLACEHOLDER.matcher(text);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String fieldName = m.group(1).trim();
      Object value = popup.feature == null ? null : popup.feature.getAttributeValue(fieldName);
      PopupFieldInfo fieldInfo = popup.popupInfo == null ? null : popup.popupInfo
          .getFieldInfo(fieldName);
      m.appendReplacement(sb, Matcher.quoteReplacement(formatFieldValue(featureType, fieldName,
          value, fieldInfo)));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  private String formatFieldValue(FeatureType featureType, String fieldName, Object value,
      PopupFieldInfo fieldInfo) {
    if (value == null)
      return "";
    Domain domain = findDomain(featureType, fieldName);
    if (domain instanceof CodedValueDomain) {
      Map codedValues = ((CodedValueDomain) domain).getCodedValues();
      Object name = codedValues == null ? null : codedValues.get(String.valueOf(value));
      if (name != null)
        return String.valueOf(name);
    }
    if (fieldInfo != null && fieldInfo.getFormat() != null)
      return fieldInfo.getFormat().formattedValue(value);
    Field field = findField(fieldName);
    if (field != null && field.getFieldType() == Field.esriFieldTypeDate
        && value instanceof Number)
      return dateFormat.format(new Date(((Number) value).longValue()));
    return String.valueOf(value);
  }

  /**
   * @return the domain of the field: the feature type's, else the field's own; null for none.
   */
  Domain findDomain(FeatureType featureType, String fieldName) {
    if (fieldName == null)
      return null;
    if (featureType != null && featureType.getDomains() != null) {
      Domain d = featureType.getDomains().get(fieldName);
      if (d != null)
        return d;
    }
    Field field = findField(fieldName);
    return field == null ? null : field.getDomain();
  }

  private Field findField(String fieldName) {
    if (fieldName == null || !(popup.popupInfo instanceof ArcGISPopupInfo))
      return null;
    return ((ArcGISPopupInfo) popup.popupInfo).getField(fieldName);
  }
}

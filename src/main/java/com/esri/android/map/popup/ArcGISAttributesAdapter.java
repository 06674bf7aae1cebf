package com.esri.android.map.popup;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.popup.ArcGISPopupStyle.IPopupStylable;
import com.esri.android.map.popup.ArcGISPopupStyle.STYLE_ELEMENT;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.RangeDomain;
import com.esri.core.map.popup.PopupFieldInfo;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The base of the adapters that list a popup's attributes: one item per field of the popup, with
 * the field, its popup field info, its domain and its current value. The values start as the
 * feature's and are kept in mAttributes, where editing adapters change them.
 */
public abstract class ArcGISAttributesAdapter extends BaseAdapter {

  /**
   * How a field is shown and edited.
   */
  public enum FIELD_TYPE {
    TEXT, NUMBER, DATE, CODED_VALUE_DOMAIN, RANGE_DOMAIN, UNSUPPORTED
  }

  /**
   * One attribute: the field (null when the popup info has no fields), its popup field info (null
   * when there is none), its domain and its current value.
   */
  public static class AttributeInfo {
    public Field field;
    public PopupFieldInfo fieldInfo;
    public Domain domain;
    public Object value;
  }

  /**
   * The layout of an attribute item and the ids of its label and value views in it. Without a
   * layout resource, the adapter's default layout is built.
   */
  public class LayoutResource {
    final FIELD_TYPE fieldType;
    final int mLayoutResourceId;
    final int mLabelViewId;
    final int mValueViewId;

    LayoutResource(FIELD_TYPE fieldType, int layoutResourceId, int labelViewId, int valueViewId) {
      this.fieldType = fieldType;
      this.mLayoutResourceId = layoutResourceId;
      this.mLabelViewId = labelViewId;
      this.mValueViewId = valueViewId;
    }

    ViewGroup createLayout() {
      if (mLayoutResourceId > 0)
        return (ViewGroup) LayoutInflater.from(mContext).inflate(mLayoutResourceId, null);
      return createDefaultLayout(fieldType);
    }
  }

  /**
   * The label of a field, in the style's field label font.
   */
  public static class FieldLabelView extends TextView implements IPopupStylable {
    public FieldLabelView(Context context, String label, ArcGISPopupStyle style) {
      super(context);
      setText(label);
      setPadding(10, 5, 10, 0);
      if (style != null)
        applyStyle(style, STYLE_ELEMENT.FIELD_LABEL);
    }

    @Override
    public void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT element) {
      if (element == STYLE_ELEMENT.FIELD_LABEL) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.getFieldLabelFontSize());
        setTypeface(style.getFieldLabelFontType(), style.getFieldLabelFontStyle());
        setTextColor(style.getFieldLabelColor());
      }
    }

    @Override
    public Set getRegisteredStyle() {
      return EnumSet.of(STYLE_ELEMENT.FIELD_LABEL);
    }
  }

  /**
   * The line between a field's label and its value, in the style's separator colour.
   */
  public static class SeparatorView extends View implements IPopupStylable {
    public SeparatorView(Context context, ArcGISPopupStyle style) {
      super(context);
      setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
      setMinimumHeight(2);
      if (style != null)
        applyStyle(style, STYLE_ELEMENT.SEPARATOR);
    }

    @Override
    public void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT element) {
      if (element == STYLE_ELEMENT.SEPARATOR)
        setBackgroundColor(style.getSeparatorColor());
    }

    @Override
    public Set getRegisteredStyle() {
      return EnumSet.of(STYLE_ELEMENT.SEPARATOR);
    }
  }

  protected final Context mContext;
  protected final Popup mPopup;
  /** The current values by field name. */
  protected final Map mAttributes = new LinkedHashMap();
  protected FeatureType mFeatureType;
  protected final ArcGISValueFormat mValueFormat;
  /** A layout resource with a DatePicker and a TimePicker for editing dates; 0 for the default. */
  protected int mDatePickerResourceId = 0;

  private final List attributeInfos = new ArrayList();

  public ArcGISAttributesAdapter(Context context, Popup popup) {
    this.mContext = context;
    this.mPopup = popup;
    this.mFeatureType = popup.mFeatureType;
    this.mValueFormat = new ArcGISValueFormat(popup);
    loadAttributes();
  }

  /**
   * Takes the values from the feature again and rebuilds the list of attributes. Observers are
   * not notified: the views that show the adapter call this as they rebuild.
   */
  public void refresh() {
    loadAttributes();
  }

  private void loadAttributes() {
    mAttributes.clear();
    if (mPopup.feature != null && mPopup.feature.getAttributes() != null)
      mAttributes.putAll(mPopup.feature.getAttributes());
    buildAttributeInfos();
  }

  /**
   * The popup's field infos in their order, else the feature's attributes.
   */
  private void buildAttributeInfos() {
    attributeInfos.clear();
    Map fieldInfos = mPopup.popupInfo == null ? null : mPopup.popupInfo.getFieldInfos();
    if (fieldInfos != null && !fieldInfos.isEmpty()) {
      for (Iterator it = fieldInfos.values().iterator(); it.hasNext();) {
        PopupFieldInfo fieldInfo = (PopupFieldInfo) it.next();
        attributeInfos.add(createAttributeInfo(fieldInfo.getFieldName(), fieldInfo));
      }
    } else {
      for (Iterator it = mAttributes.keySet().iterator(); it.hasNext();)
        attributeInfos.add(createAttributeInfo(String.valueOf(it.next()), null));
    }
  }

  private AttributeInfo createAttributeInfo(String fieldName, PopupFieldInfo fieldInfo) {
    AttributeInfo info = new AttributeInfo();
    info.fieldInfo = fieldInfo;
    info.field = mPopup.popupInfo instanceof ArcGISPopupInfo ? ((ArcGISPopupInfo) mPopup.popupInfo)
        .getField(fieldName) : null;
    info.domain = mValueFormat.findDomain(mFeatureType, fieldName);
    info.value = mAttributes.get(fieldName);
    return info;
  }

  /**
   * @return the attribute at the position, with its current value.
   */
  protected AttributeInfo getAttributeInfo(int position) {
    AttributeInfo info = (AttributeInfo) attributeInfos.get(position);
    String name = info.field != null ? info.field.getName()
        : (info.fieldInfo != null ? info.fieldInfo.getFieldName() : null);
    if (name != null)
      info.value = mAttributes.get(name);
    return info;
  }

  /**
   * @return how the attribute is shown: by its domain, else by its field type.
   */
  protected FIELD_TYPE determineFieldType(AttributeInfo info) {
    if (info.domain instanceof CodedValueDomain)
      return FIELD_TYPE.CODED_VALUE_DOMAIN;
    if (info.field == null)
      return FIELD_TYPE.TEXT;
    switch (info.field.getFieldType()) {
    case Field.esriFieldTypeDate:
      return FIELD_TYPE.DATE;
    case Field.esriFieldTypeSmallInteger:
    case Field.esriFieldTypeInteger:
    case Field.esriFieldTypeSingle:
    case Field.esriFieldTypeDouble:
      return info.domain instanceof RangeDomain ? FIELD_TYPE.RANGE_DOMAIN : FIELD_TYPE.NUMBER;
    case Field.esriFieldTypeString:
    case Field.esriFieldTypeOID:
    case Field.esriFieldTypeGlobalID:
    case Field.esriFieldTypeGUID:
      return FIELD_TYPE.TEXT;
    default:
      return FIELD_TYPE.UNSUPPORTED;
    }
  }

  /**
   * @return the layout of an attribute of that type: the default layout, whose label and value
   *         views have the ids 1 and 2.
   */
  protected LayoutResource getLayoutResource(FIELD_TYPE fieldType) {
    return new LayoutResource(fieldType, 0, 1, 2);
  }

  /**
   * Builds the layout of an attribute of that type, with a label view of id 1 and a value view
   * of id 2.
   */
  protected abstract ViewGroup createDefaultLayout(FIELD_TYPE fieldType);

  /**
   * @return the attributes whose current value differs from the feature's.
   */
  public Map getChangedAttributes() {
    Map original = mPopup.feature == null ? null : mPopup.feature.getAttributes();
    Map changed = new LinkedHashMap();
    for (Iterator it = mAttributes.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      Object before = original == null ? null : original.get(e.getKey());
      Object after = e.getValue();
      if (before == null ? after != null : !before.equals(after))
        changed.put(e.getKey(), after);
    }
    return changed;
  }

  /**
   * @return the current value of the field.
   */
  public Object getAttributeValue(String fieldName) {
    return mAttributes.get(fieldName);
  }

  /**
   * @return the default size of an attribute's value view (48 dp), in pixels.
   */
  protected int getDefaultWidthInPixels() {
    return PopupUtil.convertDpInPixels(mContext, 48);
  }

  public boolean hasChangedAttributes() {
    return !getChangedAttributes().isEmpty();
  }

  @Override
  public int getCount() {
    return attributeInfos.size();
  }

  @Override
  public Object getItem(int position) {
    return getAttributeInfo(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }
}

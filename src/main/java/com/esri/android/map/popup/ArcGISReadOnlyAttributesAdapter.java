package com.esri.android.map.popup;

import android.content.Context;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.android.map.popup.ArcGISPopupStyle.IPopupStylable;
import com.esri.android.map.popup.ArcGISPopupStyle.STYLE_ELEMENT;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Lists the visible attributes of a popup for reading: each as its label over its formatted
 * value.
 */
public class ArcGISReadOnlyAttributesAdapter extends ArcGISAttributesAdapter {

  /**
   * A value shown in the style's field value font; web addresses in it are links.
   */
  public static class FieldValueView extends TextView implements IPopupStylable {
    public FieldValueView(Context context, String text, ArcGISPopupStyle style) {
      super(context);
      setText(text);
      setPadding(10, 0, 10, 5);
      setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
      if (style != null)
        applyStyle(style, STYLE_ELEMENT.FIELD_VALUE);
    }

    @Override
    public void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT element) {
      if (element == STYLE_ELEMENT.FIELD_VALUE) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.getFieldValueFontSize());
        setTypeface(style.getFieldValueFontType(), style.getFieldValueFontStyle());
        setTextColor(style.getFieldValueColor());
      }
    }

    @Override
    public Set getRegisteredStyle() {
      return EnumSet.of(STYLE_ELEMENT.FIELD_VALUE);
    }
  }

  public ArcGISReadOnlyAttributesAdapter(Context context, Popup popup) {
    super(context, popup);
  }

  @Override
  protected ViewGroup createDefaultLayout(FIELD_TYPE fieldType) {
    ArcGISPopupStyle style = mPopup.getLayout().getStyle();
    LinearLayout layout = new LinearLayout(mContext);
    layout.setOrientation(LinearLayout.VERTICAL);
    FieldLabelView labelView = new FieldLabelView(mContext, "", style);
    labelView.setId(1);
    layout.addView(labelView);
    View separator = style.getCustomFieldSeparator() == null ? new SeparatorView(mContext, style)
        : style.getCustomFieldSeparator();
    layout.addView(separator);
    FieldValueView valueView = new FieldValueView(mContext, "", style);
    valueView.setId(2);
    layout.addView(valueView);
    return layout;
  }

  /**
   * @return the attribute's label and formatted value, or null for a hidden or unsupported
   *         field.
   */
  @Override
  public View getView(int position, View view, ViewGroup parent) {
    AttributeInfo info = getAttributeInfo(position);
    if (info.fieldInfo != null && !info.fieldInfo.isVisible())
      return null;
    FIELD_TYPE fieldType = determineFieldType(info);
    if (fieldType == FIELD_TYPE.UNSUPPORTED)
      return null;

    LayoutResource layoutResource = getLayoutResource(fieldType);
    ViewGroup layout = layoutResource.createLayout();
    TextView label = (TextView) layout.findViewById(layoutResource.mLabelViewId);
    String labelText = info.fieldInfo != null && info.fieldInfo.getLabel() != null ? info.fieldInfo
        .getLabel() : (info.field != null ? (info.field.getAlias() != null ? info.field
        .getAlias() : info.field.getName()) : "");
    label.setText(labelText.toUpperCase(Locale.getDefault()));
    TextView value = (TextView) layout.findViewById(layoutResource.mValueViewId);
    value.setText(mValueFormat.formatValue(mFeatureType, info.value == null ? "" : info.value,
        info.fieldInfo));
    return layout;
  }
}

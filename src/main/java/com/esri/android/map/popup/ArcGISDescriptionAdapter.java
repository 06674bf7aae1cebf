package com.esri.android.map.popup;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Shows a popup's description (HTML with {field} placeholders) filled in with the feature's
 * values, as one item.
 */
public class ArcGISDescriptionAdapter extends ArcGISAttributesAdapter {

  public ArcGISDescriptionAdapter(Context context, Popup popup) {
    super(context, popup);
    if (popup.popupInfo == null || popup.popupInfo.getDescription() == null)
      throw new IllegalArgumentException("The popup has no description.");
  }

  @Override
  public int getCount() {
    return 1;
  }

  @Override
  public Object getItem(int position) {
    return mPopup.popupInfo.getDescription();
  }

  @Override
  protected ViewGroup createDefaultLayout(FIELD_TYPE fieldType) {
    LinearLayout layout = new LinearLayout(mContext);
    layout.setOrientation(LinearLayout.VERTICAL);
    ArcGISReadOnlyAttributesAdapter.FieldValueView valueView = new ArcGISReadOnlyAttributesAdapter.FieldValueView(
        mContext, "", mPopup.getLayout().getStyle());
    valueView.setAutoLinkMask(0);
    valueView.setId(2);
    layout.addView(valueView);
    return layout;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    LayoutResource layoutResource = getLayoutResource(FIELD_TYPE.TEXT);
    ViewGroup layout = layoutResource.createLayout();
    ArcGISReadOnlyAttributesAdapter.FieldValueView valueView = (ArcGISReadOnlyAttributesAdapter.FieldValueView) layout
        .findViewById(layoutResource.mValueViewId);
    String html = mValueFormat.formatValue(mPopup.popupInfo.getDescription(), mFeatureType);
    valueView.setText(Html.fromHtml(html == null ? "" : html));
    valueView.setMovementMethod(LinkMovementMethod.getInstance());
    return layout;
  }
}

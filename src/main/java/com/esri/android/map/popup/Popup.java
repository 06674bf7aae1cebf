package com.esri.android.map.popup;

import android.content.Context;
import android.view.View;

import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureType;
import com.esri.core.map.popup.PopupInfo;

/**
 * The popup of one feature: its popup info, the feature, and the views (title, attributes,
 * media, attachments) that show and edit it.
 */
public class Popup {

  /**
   * Told when the user changes the popup's data, and when its validity changes.
   */
  public interface PopupListener {

    void onPopupModified();

    void onPopupValidityChanged(boolean valid);
  }

  final MapView mapView;
  final PopupInfo popupInfo;
  final Feature feature;
  final UserCredentials credentials;
  /** The feature type of the feature, found through the type id field; null without one. */
  FeatureType mFeatureType;

  private final PopupLayoutInfo layout;
  private PopupListener popupListener;
  private boolean editable = false;
  private boolean deletable = false;
  private boolean allowGeometryUpdate = false;

  /**
   * @param createViews
   *          whether the parts the layout info leaves null are built with the default views now
   */
  public Popup(MapView mapView, PopupInfo popupInfo, Feature feature, PopupLayoutInfo layoutInfo,
      boolean createViews, UserCredentials credentials) {
    this.mapView = mapView;
    this.popupInfo = popupInfo;
    this.feature = feature;
    this.credentials = credentials;
    this.mFeatureType = findFeatureType(popupInfo, feature);
    this.layout = layoutInfo != null ? layoutInfo : new PopupLayoutInfo();
    if (layout.getStyle() == null)
      layout.setStyle(new ArcGISPopupStyle());
    if (createViews && mapView != null)
      createDefaultViews(mapView.getContext());
  }

  private static FeatureType findFeatureType(PopupInfo popupInfo, Feature feature) {
    if (!(popupInfo instanceof ArcGISPopupInfo) || feature == null)
      return null;
    ArcGISPopupInfo info = (ArcGISPopupInfo) popupInfo;
    String typeIdField = info.getTypeIdField();
    if (typeIdField == null || typeIdField.length() == 0)
      return null;
    Object typeId = feature.getAttributeValue(typeIdField);
    return typeId == null ? null : info.getType(String.valueOf(typeId));
  }

  private void createDefaultViews(Context context) {
    if (layout.getTitleView() == null)
      layout.setTitleView(new ArcGISTitleView(context, this, mapView));
    if (layout.getAttributesView() == null)
      layout.setAttributesView(new ArcGISAttributeView(context, this));
    if (layout.getMediaView() == null)
      layout.setMediaView(new ArcGISMediaView(context, this));
    if (layout.getAttachmentsView() == null)
      layout.setAttachmentsView(new ArcGISAttachmentsView(context, this));
    refresh();
  }

  /**
   * Rebuilds every part that can refresh itself.
   */
  public void refresh() {
    View[] parts = new View[] { layout.getTitleView(), layout.getAttributesView(),
        layout.getMediaView(), layout.getAttachmentsView() };
    for (View part : parts) {
      if (part instanceof PopupRefreshable)
        ((PopupRefreshable) part).refresh();
    }
  }

  public PopupLayoutInfo getLayout() {
    return layout;
  }

  public PopupInfo getPopupInfo() {
    return popupInfo;
  }

  public PopupListener getPopupListener() {
    return popupListener;
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
  }

  public void setDeletable(boolean deletable) {
    this.deletable = deletable;
  }

  public void setAllowGeometryUpdate(boolean allow) {
    this.allowGeometryUpdate = allow;
  }

  /**
   * @return the app's string resource of that name, or the given default when the app has none.
   */
  public static String getPopupString(String key, String defaultValue, Context context) {
    if (key == null || context == null)
      return defaultValue;
    int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
    if (id == 0)
      return defaultValue;
    return context.getString(id);
  }

  /**
   * @return the app's string resource of that name, or the name itself when the app has none.
   */
  public static String getPopupString(String key, Context context) {
    return getPopupString(key, key, context);
  }
}

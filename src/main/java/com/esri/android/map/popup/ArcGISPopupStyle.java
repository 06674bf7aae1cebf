package com.esri.android.map.popup;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import java.util.Set;

/**
 * The look of a popup: colours and fonts of its title, fields, edit fields and media.
 */
public class ArcGISPopupStyle {

  /**
   * The parts of a popup a style value belongs to.
   */
  public enum STYLE_ELEMENT {
    POPUP_BACKGROUND, POPUP_TITLE, FIELD_LABEL, FIELD_VALUE, EDIT_FIELD, SEPARATOR, MEDIA_VALUES
  }

  /**
   * A view (or chart) that follows the style.
   */
  public interface IPopupStylable {

    /**
     * Applies the style's values of the element.
     */
    void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT element);

    /**
     * @return the elements whose changes this stylable applies.
     */
    Set getRegisteredStyle();
  }

  /** Fill and outline colour pairs of chart bars and slices, used in turn. */
  private static final int[][] COLOR_RAMP = new int[][] {
      { Color.rgb(0x4f, 0x81, 0xbd), Color.rgb(0x38, 0x5d, 0x8a) },
      { Color.rgb(0xc0, 0x50, 0x4d), Color.rgb(0x8c, 0x38, 0x36) },
      { Color.rgb(0x9b, 0xbb, 0x59), Color.rgb(0x71, 0x89, 0x3f) },
      { Color.rgb(0x80, 0x64, 0xa2), Color.rgb(0x5c, 0x48, 0x76) },
      { Color.rgb(0x4b, 0xac, 0xc6), Color.rgb(0x35, 0x7d, 0x91) },
      { Color.rgb(0xf7, 0x96, 0x46), Color.rgb(0xb6, 0x6d, 0x31) } };

  private int popupBackgroundColor = Color.WHITE;

  private float popupTitleFontSize = 18;
  private Typeface popupTitleFontType = Typeface.DEFAULT;
  private int popupTitleFontStyle = Typeface.BOLD;
  private int popupTitleColor = Color.BLACK;

  private float fieldLabelFontSize = 12;
  private Typeface fieldLabelFontType = Typeface.DEFAULT;
  private int fieldLabelFontStyle = Typeface.BOLD;
  private int fieldLabelColor = Color.DKGRAY;

  private float fieldValueFontSize = 14;
  private Typeface fieldValueFontType = Typeface.DEFAULT;
  private int fieldValueFontStyle = Typeface.NORMAL;
  private int fieldValueColor = Color.BLACK;

  private int editFieldColor = Color.rgb(0x33, 0x99, 0xcc);

  private int separatorColor = Color.LTGRAY;
  private View customFieldSeparator = null;

  private float mediaChartValuesFontSize = 10;
  private Typeface mediaChartValuesFontType = Typeface.DEFAULT;
  private int mediaChartValuesFontStyle = Typeface.NORMAL;
  private int mediaChartValuesColor = Color.DKGRAY;

  private float mediaCaptionFontSize = 12;
  private Typeface mediaCaptionFontType = Typeface.DEFAULT;
  private int mediaCaptionFontStyle = Typeface.NORMAL;
  private int mediaCaptionColor = Color.DKGRAY;

  private float mediaFullScreenTitleFontSize = 20;
  private Typeface mediaFullScreenTitleFontType = Typeface.DEFAULT;
  private int mediaFullScreenTitleFontStyle = Typeface.BOLD;
  private int mediaFullScreenTitleColor = Color.BLACK;

  private float mediaFullScreenCaptionFontSize = 14;
  private Typeface mediaFullScreenCaptionFontType = Typeface.DEFAULT;
  private int mediaFullScreenCaptionFontStyle = Typeface.NORMAL;
  private int mediaFullScreenCaptionColor = Color.DKGRAY;

  /**
   * Registers a stylable for later changes to the elements it registers for. The style's values
   * do not change once it is made, so there is nothing to tell it later.
   */
  public void registerStylable(IPopupStylable stylable) {
  }

  /**
   * @return the fill and outline colours of the i-th bar or slice of a chart; the colours repeat
   *         after the ramp's end.
   */
  public int[] getColorRamp(int i) {
    int[] pair = COLOR_RAMP[Math.abs(i) % COLOR_RAMP.length];
    return new int[] { pair[0], pair[1] };
  }

  public int getPopupBackgroundColor() {
    return popupBackgroundColor;
  }

  public float getPopupTitleFontSize() {
    return popupTitleFontSize;
  }

  public Typeface getPopupTitleFontType() {
    return popupTitleFontType;
  }

  public int getPopupTitleFontStyle() {
    return popupTitleFontStyle;
  }

  public int getPopupTitleColor() {
    return popupTitleColor;
  }

  public float getFieldLabelFontSize() {
    return fieldLabelFontSize;
  }

  public Typeface getFieldLabelFontType() {
    return fieldLabelFontType;
  }

  public int getFieldLabelFontStyle() {
    return fieldLabelFontStyle;
  }

  public int getFieldLabelColor() {
    return fieldLabelColor;
  }

  public float getFieldValueFontSize() {
    return fieldValueFontSize;
  }

  public Typeface getFieldValueFontType() {
    return fieldValueFontType;
  }

  public int getFieldValueFontStyle() {
    return fieldValueFontStyle;
  }

  public int getFieldValueColor() {
    return fieldValueColor;
  }

  public int getEditFieldColor() {
    return editFieldColor;
  }

  public int getSeparatorColor() {
    return separatorColor;
  }

  /**
   * @return the view put between a field's label and its value instead of the plain line, or
   *         null for the plain line.
   */
  public View getCustomFieldSeparator() {
    return customFieldSeparator;
  }

  public float getMediaChartValuesFontSize() {
    return mediaChartValuesFontSize;
  }

  public Typeface getMediaChartValuesFontType() {
    return mediaChartValuesFontType;
  }

  public int getMediaChartValuesFontStyle() {
    return mediaChartValuesFontStyle;
  }

  public int getMediaChartValuesColor() {
    return mediaChartValuesColor;
  }

  public float getMediaCaptionFontSize() {
    return mediaCaptionFontSize;
  }

  public Typeface getMediaCaptionFontType() {
    return mediaCaptionFontType;
  }

  public int getMediaCaptionFontStyle() {
    return mediaCaptionFontStyle;
  }

  public int getMediaCaptionColor() {
    return mediaCaptionColor;
  }

  public float getMediaFullScreenTitleFontSize() {
    return mediaFullScreenTitleFontSize;
  }

  public Typeface getMediaFullScreenTitleFontType() {
    return mediaFullScreenTitleFontType;
  }

  public int getMediaFullScreenTitleFontStyle() {
    return mediaFullScreenTitleFontStyle;
  }

  public int getMediaFullScreenTitleColor() {
    return mediaFullScreenTitleColor;
  }

  public float getMediaFullScreenCaptionFontSize() {
    return mediaFullScreenCaptionFontSize;
  }

  public Typeface getMediaFullScreenCaptionFontType() {
    return mediaFullScreenCaptionFontType;
  }

  public int getMediaFullScreenCaptionFontStyle() {
    return mediaFullScreenCaptionFontStyle;
  }

  public int getMediaFullScreenCaptionColor() {
    return mediaFullScreenCaptionColor;
  }
}

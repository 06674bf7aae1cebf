package com.esri.core.map.popup;

import java.text.DecimalFormat;

/**
 * Formats numeric field values: a number of decimal places (-1 keeps every place the value has)
 * and whether digits are grouped (1,234,567).
 */
public class PopupNumberFormatValue extends PopupFormatValue {

  DecimalFormat format = new DecimalFormat();
  private int places = -1;
  private boolean digitSeparator = true;

  public PopupNumberFormatValue() {
    applyPlaces();
    format.setGroupingUsed(digitSeparator);
  }

  private void applyPlaces() {
    if (places >= 0) {
      format.setMinimumFractionDigits(places);
      format.setMaximumFractionDigits(places);
    } else {
      format.setMinimumFractionDigits(0);
      format.setMaximumFractionDigits(340);
    }
  }

  public int getPlaces() {
    return places;
  }

  public void setPlaces(int places) {
    this.places = places;
    applyPlaces();
  }

  public boolean getDigitSeparator() {
    return digitSeparator;
  }

  public void setDigitSeparator(boolean digitSeparator) {
    this.digitSeparator = digitSeparator;
    format.setGroupingUsed(digitSeparator);
  }

  /**
   * "" for null; a number, or text that reads as one, is formatted; anything else is shown as its
   * text.
   */
  @Override
  public String formattedValue(Object value) {
    if (value == null) {
      return "";
    }
    if (value instanceof Number) {
      return format.format(value);
    }
    try {
      return format.format(Double.parseDouble(value.toString().trim()));
    } catch (NumberFormatException e) {
      return value.toString();
    }
  }

  @Override
  public String toString() {
    return "PopupNumberFormatValue [places=" + places + ", digitSeparator=" + digitSeparator + "]";
  }

}

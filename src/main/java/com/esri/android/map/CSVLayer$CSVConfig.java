package com.esri.android.map;

/**
 * Settings of a CSV layer.
 */
public class CSVLayer$CSVConfig {
  /**
   * The location of the CSV file, the field names (headers) of latitude and
   * longitude, and the column delimiter.
   */
  public String url = null, latitudeField = null, longitudeField = null,
      columnDelimiter = null;
}

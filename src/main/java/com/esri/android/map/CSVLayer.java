/*
 * Loads point records from a CSV file and shows them as graphics on a feature layer. During
 * initialization a file URL is used in place, while an http or https URL is first downloaded to a
 * temporary file. After the initial update, a pooled ParseTask reads that file and turns each
 * record that has a latitude and a longitude into a point with attributes. RecordBatcher then
 * projects these points into the layer's spatial reference and adds them in batches. csvFile and
 * isLocalFile are set by initLayer and read later by the parse task, and extent is shared between
 * the parse thread and getFullExtent under a lock on itself.
 */
package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.HttpServiceUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.map.Field;
import com.esri.core.map.GraphicsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.map.Graphic;

class CSVLayer extends ArcGISFeatureLayer {

  /**
   * Holds its own copies of the caller's settings, so changing the caller's CSVConfig after
   * construction has no effect on this layer.
   */
  final CSVConfig config = new CSVConfig();
  /**
   * When false, the parsed file is a downloaded temporary copy and is deleted after parsing.
   */
  boolean isLocalFile = false;
  File csvFile;
  /**
   * Grows with every projected record location and is read by getFullExtent; all access is
   * synchronized on this envelope.
   */
  final Envelope extent = new Envelope();

  public CSVLayer(String url, CSVConfig config, boolean initLayer) {
    super(url, null, null, null, false);

    // A null config puts the layer into an error status and returns before any setting is copied
    // or initialization starts.
    if (config == null) {
      Log.e("ArcGIS",
          "Failed to initialize the ArcGISFeatureLayer. CSVConfig instance is null");
      this
          .changeStatus(OnStatusChangedListener.STATUS
              .fromInt(-1004));
      return;
    }

    this.config.url = config.url;
    this.config.latitudeField = config.latitudeField;
    this.config.longitudeField = config.longitudeField;
    this.config.columnDelimiter = config.columnDelimiter;

    // With initLayer false, starting initialization is left to the caller.
    if (initLayer) {
      ((Layer) this).startInitLayer();
    }
  }

  /**
   * Splits one record with the three-way pattern built in parseRecords, where group 1 is a quoted
   * field before a delimiter, group 2 a quoted field at the record's end and group 3 an unquoted
   * field; doubled quotes are then unescaped, so "x ""y""",z gives x "y" and z.
   */
  private String[] parseFields(String record, Pattern pattern) {
    Matcher matcher = pattern.matcher(record);
    ArrayList fieldList = new ArrayList();

    while (matcher.find()) {
      String field = "";

      if (matcher.group(1) != null) {
        field = matcher.group(1);
      } else if (matcher.group(3) != null) {
        field = matcher.group(3);
      } else {
        field = matcher.group(2);
      }

      if (field.contains("\"\"")) {
        field = field.replace("\"\"", "\"");
      }

      fieldList.add(field);
    }

    return (String[]) fieldList.toArray(new String[1]);
  }

  /**
   * Streams the body of an HTTP GET into a new temporary file whose name starts with "csv" and
   * stores it in csvFile; a null url does nothing, and exceptions reach initLayer.
   */
  private void downloadToTempFile(String url) throws Exception {

    FileOutputStream output = null;
    InputStream is = null;
    boolean completed = false;

    if (url != null) {

      try {
        csvFile = File.createTempFile("csv", null);
        output = new FileOutputStream(csvFile);

        is = HttpServiceUtils.executeGet(url,
            new ArrayList(), null).getEntity().getContent();

        byte[] buffer = new byte[4096];

        // The loop ends only when read returns -1, so reads of zero bytes simply continue.
        for (int len = 0; (len = is.read(buffer)) >= 0;) {
          output.write(buffer, 0, len);
        }

        output.flush();
        completed = true;
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
            Log.w("ArcGIS", "Failed to close input stream", e);
          }
        }

        if (output != null) {
          try {
            output.close();
          } catch (IOException e) {
            Log.w("ArcGIS", "Failed to close output stream", e);
          }
        }

        // A download that did not finish leaves no partial file on disk.
        if (!completed && csvFile != null) {
          csvFile.delete();
        }
      }
    }
  }

  /**
   * Treats the first non-blank record as the header, turns each later record with the same number
   * of fields into an attribute map and a point, and passes them to the batcher; when removeFile
   * is true, the file is deleted after it is closed.
   */
  void parseRecords(File file, Field[] fields, String latFieldName,
      String longFieldName, String delimiter, RecordBatcher batcher,
      boolean removeFile) {

    // A tab delimiter is not trimmed, because trimming it would leave an empty string.
    if (!delimiter.equals("\t"))
      delimiter = delimiter.trim();

    BufferedReader br = null;
    String[] fieldNames = null;
    boolean handlingFieldNames = true;
    int numFields = -1;

    // A quoted field followed by a delimiter, a quoted field at the end of the
    // record, or an unquoted field
    String quotedDelimiter = Pattern.quote(delimiter);
    String recordDelimiterRegex = "(?:\\s*\")(.*?)(?:\"" + quotedDelimiter + ")|"
        + "(?:\\s*\")(.*?)(?:\"$)|"
        + "(?<=" + quotedDelimiter + "|^)(?:\\s*)([^" + quotedDelimiter
        + "]*)(?:" + quotedDelimiter + "|$)";

    List records = new ArrayList();
    List locations = new ArrayList();
    // A batch size of -1 means all records are passed on in the final call after the loop.
    int batchSize = (batcher == null || batcher.getBatchSize() <= 0) ? -1
        : batcher.getBatchSize();

    try {
      FileInputStream fis = new FileInputStream(file);
      StringBuilder sb = new StringBuilder();
      int quoteCount = 0, startIndex = 0;
      String line = "", record = null;
      Pattern fp = Pattern.compile(recordDelimiterRegex);
      br = new BufferedReader(new InputStreamReader(fis), 8 * 1024);

      while ((line = br.readLine()) != null) {
        sb = sb.append(line);
        startIndex = 0;

        // Counts double-quote characters (code 34) across the lines of one record; for example, a
        // line a,"b has one quote, so the next line c",d is joined without its line break, giving
        // the record a,"bc",d.
        while ((startIndex = line.indexOf(34, startIndex)) >= 0) {
          quoteCount++;
          startIndex++;
        }

        // An odd number of quotes means a quoted field continues on the next line
        if (quoteCount % 2 != 1) {
          record = sb.toString();
          sb = new StringBuilder();
          quoteCount = 0;
        } else {
          continue;
        }

        // Blank records are skipped, both before and after the header.
        if (record == null || record.trim().equals("")) {
          continue;
        }

        if (handlingFieldNames) {
          fieldNames = parseFields(record, fp);

          numFields = fieldNames.length;
          handlingFieldNames = false;
          continue;
        } else {
          if (fieldNames != null && numFields > 0) {
            String[] recordFields = parseFields(record, fp);

            // Records whose field count differs from the header are skipped with a warning.
            if (recordFields.length != numFields) {
              Log.w("ArcGIS",
                  "The record in CSV file has incorrect number of fields");
              continue;
            }

            Map values = new HashMap();
            Object fieldValue = null;
            String fieldName = null;
            double latitude = Double.NaN;
            double longitude = Double.NaN;

            for (int i = 0; i < numFields; i++) {
              fieldName = fieldNames[i];

              // A value that fails to convert becomes null and is left out of the attribute map.
              try {
                fieldValue = GraphicsUtil.convertStringFieldValue(
                    recordFields[i], fieldName, fields);
              } catch (NumberFormatException e) {
                fieldValue = null;
                Log.w("ArcGIS",
                    "Failed to parse the property of one CSV record", e);
              }

              // A coordinate value that is not a Double stops the field loop; the record is kept
              // only if both coordinates were already read.
              try {
                if (fieldValue != null) {
                  if (fieldName.equals(latFieldName)) {
                    latitude = (Double) fieldValue;
                  } else if (fieldName.equals(longFieldName)) {
                    longitude = (Double) fieldValue;
                  }
                }
              } catch (ClassCastException e) {
                Log.w("ArcGIS",
                    "Failed to parse latiude/longitude of one CSV record", e);
                break;
              }

              if (fieldValue != null) {
                values.put(fieldName, fieldValue);
              }
            }

            // Records without both coordinates are dropped; the point takes longitude as x and
            // latitude as y.
            if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
              locations.add(new Point(longitude, latitude));
              records.add(values);

              // Batching the records
              if (batcher != null && batchSize > 0) {
                // Once a batch is full it is handed to the batcher and new lists are started, so
                // lists already handed over are never changed.
                if (records.size() == batchSize) {
                  batcher.addRecords(locations, records);
                  locations = new ArrayList();
                  records = new ArrayList();
                }
              }
            }
          }

          continue;
        }
      }

    } catch (Exception e) {
      Log.e("ArcGIS", "Failed to parse the CSV file", e);
    } finally {
      if (br != null) {
        try {
          br.close();

          // The file is deleted only when closing the reader succeeded.
          if (removeFile) {
            file.delete();
          }
        } catch (IOException e) {
          Log.w("ArcGIS", "Failed to close the input stream!");
        }
      }
    }

    // Passes on the last, partly filled batch; addRecords returns at once when it is empty.
    if (batcher != null) {
      batcher.addRecords(locations, records);
    }
  }

  /**
   * Merges the superclass's extent into the accumulated one and returns the shared envelope
   * itself, not a copy.
   */
  @Override
  public Envelope getFullExtent() {
    Envelope env = super.getFullExtent();

    synchronized (extent) {
      if (env != null && !extent.contains(env)) {
        extent.merge(env);
      }
    }

    return extent;
  }

  @Override
  public void initLayer() {
    try {
      // Every setting is required, but the delimiter may be a tab, which would otherwise count as
      // blank.
      if (config.url == null || config.url.trim().equals("")
          || config.latitudeField == null
          || config.latitudeField.trim().equals("")
          || config.longitudeField == null
          || config.longitudeField.trim().equals("")
          || config.columnDelimiter == null
          || (!config.columnDelimiter.equals("\t") && config.columnDelimiter
              .trim().equals(""))) {

        Log.w("ArcGIS",
            "Some property in CSVConfig object is missing! The CSV records will not be rendered!");
        throw new IllegalArgumentException(
            "CSV Configuration parameter is mssing.");
      }

      URI uri = new URI(config.url);
      String scheme = uri.getScheme();

      setDefaultSpatialReference(SpatialReference
          .create(SpatialReference.WKID_WGS84));

      // A URI with no scheme gives a null scheme, which throws here and ends in the error status
      // below.
      if (scheme.equals("file")) {
        csvFile = new File(uri);
        isLocalFile = true;
      } else if (scheme.equals("http") || scheme.equals("https")) {
        this.downloadToTempFile(config.url);
        isLocalFile = false;
      } else {
        throw new UnsupportedOperationException("The CSV file scheme "
            + scheme + " is not supported!");
      }
    } catch (InterruptedException e) {
      Log.i("ArcGIS", "The operation is cancelled.");
    } catch (Exception e) {
      Log.e("ArcGIS", "Failed to initialize the CSV Layer.", e);
      // A security failure passes its own code to the status; any other failure uses -1004.
      int code = (e instanceof EsriSecurityException) ? ((EsriSecurityException) e)
          .getCode()
          : -1004;
      changeStatus(OnStatusChangedListener.STATUS.fromInt(code));
    }

    // The superclass initialization runs even after a failure above.
    super.initLayer();
  }

  @Override
  public void initialUpdate() {
    super.initialUpdate();

    // Parsing runs on the layer's pool after the initial update; if initialization left csvFile
    // null, opening it fails inside parseRecords and only a log entry results.
    getPoolExecutor().submit(new ParseTask(this));
  }

  /**
   * Settings of a CSV layer.
   */
  public static class CSVConfig {
    /**
     * The location of the CSV file, the field names (headers) of latitude and
     * longitude, and the column delimiter.
     */
    public String url = null, latitudeField = null, longitudeField = null,
        columnDelimiter = null;
  }

  /**
   * Projects parsed CSV locations into the layer's spatial reference and adds
   * them as graphics.
   */
  static class RecordBatcher {
    int batchSize = -1;
    final CSVLayer layer;

    RecordBatcher(CSVLayer l, int size) {
      super();
      layer = l;
      batchSize = size;
    }

    int getBatchSize() {
      return this.batchSize;
    }

    /**
     * Projects each location into the layer's spatial reference and pairs it with the record at
     * the same index; the extent is merged before the emptiness check, and points that cannot be
     * projected are skipped.
     */
    void addRecords(List locations, List records) {
      if (locations.isEmpty())
        return;

      SpatialReference sr = layer.getSpatialReference();

      ArrayList graphics = new ArrayList();

      for (int i = 0; i < locations.size(); i++) {
        Point p = (Point) locations.get(i);
        p = GeometryEngine.project(p.getX(), p.getY(), sr);
        synchronized (layer.extent) {
          layer.extent.merge(p);
        }

        if (p.isEmpty()) {
          Log.i(
              "ArcGIS",
              "The location of the CSV record can not be projected into map's SR.");
          continue;
        }

        Map r = (Map) records.get(i);
        Graphic g = new Graphic(p, null, r);
        graphics.add(g);
      }

      // All graphics of one batch are added in a single call.
      layer.addGraphics((Graphic[]) graphics.toArray(new Graphic[0]));
    }
  }

  /**
   * Parses the layer's CSV file in the background and adds the records as
   * graphics in batches.
   */
  static class ParseTask implements Runnable {
    final CSVLayer layer;

    ParseTask(CSVLayer l) {
      super();
      layer = l;
    }

    @Override
    public void run() {
      try {
        // Batches of 1000 records; the file is removed only when it is a downloaded copy.
        layer.parseRecords(layer.csvFile, layer.getFields(), layer.config.latitudeField,
            layer.config.longitudeField, layer.config.columnDelimiter, new CSVLayer.RecordBatcher(layer, 1000), !layer.isLocalFile);
      } catch (Exception e) {
        Log.w("ArcGIS", "Failed to parse the CSV file.", e);
      }
    }
  }
}

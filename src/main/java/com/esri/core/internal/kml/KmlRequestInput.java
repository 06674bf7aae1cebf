/*
 * Builds the request parameters for a KML conversion. It sends the source url, an optional
 * comma-joined folder list and an optional output spatial reference written as a small JSON
 * object. validate requires only a non-empty url.
 */
package com.esri.core.internal.kml;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.util.ArrayUtils;

import java.util.HashMap;
import java.util.Map;

public class KmlRequestInput extends ActionInput {

  private static final long serialVersionUID = 1L;

  private String url = null;
  private String[] folders = null;
  private SpatialReference spatialReference;

  public KmlRequestInput(String url, String[] folders,
        SpatialReference spatialRerence) {
    this.url = url;
    this.folders = folders;
    this.spatialReference = spatialRerence;
  }

  @Override
  public Map generateRequestParams() {

    Map<String, String> params = new HashMap<String, String>();
    // Null or empty values are left out of the map rather than sent blank.
    if (url != null && url.length() > 0) {
      params.put("url", url);
    }
    if (folders != null && folders.length > 0) {
      params.put("folder", ArrayUtils.join(folders, ","));
    }

    if (spatialReference != null) {
      StringBuilder sr = new StringBuilder();

      // A non-negative well-known ID takes precedence, so ID 4326 gives {"wkid":4326}. Otherwise
      // the WKT text is used, with backslashes and quotes escaped so it stays a valid JSON string.
      if (spatialReference.getID() >= 0) {
        sr.append("{\"wkid\":").append(spatialReference.getID());
      } else if (spatialReference.getText() != null) {
        sr.append("{\"wkt\":\"")
            .append(spatialReference.getText().replace("\\", "\\\\").replace("\"", "\\\""))
            .append("\"");
      } else {
        // If there is neither an ID nor text, the map is returned without outSR.
        return params;
      }

      sr.append("}");
      params.put("outSR", sr.toString());
    }

    return params;
  }

  @Override
  public boolean validate() {
    return url != null && url.length() > 0;
  }

}

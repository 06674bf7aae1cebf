/*
 * Sends a KML conversion request to a fixed service URL and parses the JSON reply into a
 * KmlResult. It posts the parameters built from the input, and execute just calls fetchKml. The
 * constructor throws EsriServiceException when the input has no url.
 */
package com.esri.core.internal.kml;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.CallbackListener;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

public class KmlTask extends ServiceTask {
  static String DEFAULT_URL = "http://utility.arcgis.com/sharing/kml";
  private CallbackListener listener = null;
  private static final long serialVersionUID = 1L;

  public KmlTask(KmlRequestInput input, CallbackListener listener) {
    // no need for token
    super(input, DEFAULT_URL, null);
    this.listener = listener;
    // Validation runs right after super, so bad input fails when the task is built rather than
    // when it runs.
    if (!input.validate()) {
      throw new EsriServiceException("KML file's URL is missing");
    }
  }

  public KmlResult fetchKml() throws IOException {
    JsonParser jp =
        com.esri.core.internal.io.handler.JsonRequestHandler.postJsonParser(this.serviceURL,
            actionInput.generateRequestParams(), null);
    KmlResult ret;
    try {
      ret = KmlResult.parse(jp, listener);
    } finally {
      // The parser is closed in finally, whether parse returns or throws.
      if (!jp.isClosed()) {
        jp.close();
      }
    }
    return ret;
  }

  @Override
  public Object execute() throws IOException {
    return fetchKml();
  }

}

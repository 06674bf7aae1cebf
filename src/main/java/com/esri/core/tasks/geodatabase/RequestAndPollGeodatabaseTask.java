package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.geodatabase.GenerateGeodatabaseRequest;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Private internal class used to request generation of a geodatabase and
 * poll for its completion.
 */
class RequestAndPollGeodatabaseTask extends ServiceTask {

  public RequestAndPollGeodatabaseTask(
      GenerateGeodatabaseParameters actionInput, String serviceUrl,
      UserCredentials credentials) {
    super(actionInput, serviceUrl, credentials);
  }

  /**
   * requestAcceptedListener is told when the server has accepted the request, before polling
   * begins. taskListener goes to the base task.
   */
  public RequestAndPollGeodatabaseTask(
      GenerateGeodatabaseParameters actionInput, String serviceUrl,
      UserCredentials credentials, TaskListener requestAcceptedListener, TaskListener taskListener) {
    super(actionInput, serviceUrl, credentials, taskListener);
    _requestAcceptedListener = requestAcceptedListener;
  }

  /**
   * Execute synchronously
   * 
   * @throws IOException
   *           ,URISyntaxException
   */
  @Override
  public GeodatabaseStatusInfo execute() throws IOException, URISyntaxException {
    UserCredentials oauthCredential = getCredentials();
    // request generation against the ArcGIS Server
    GenerateGeodatabaseRequest ggr = new GenerateGeodatabaseRequest(
        (GenerateGeodatabaseParameters) getActionInput(), getServiceURL(),
        oauthCredential);
    // The server answers the generate request with a status URL. That URL is polled below and kept
    // on the result.
    String statusUrl = ggr.requestStatusUrl();

    // The listener is optional. When it is set, it receives the status URL before the possibly
    // long polling starts.
    if (_requestAcceptedListener != null) {
      _requestAcceptedListener.onCompletion((short) 0x1, new GeodatabaseStatusInfo(getServiceURL(), statusUrl));
    }
    // poll for completion
    GeodatabaseStatusInfo generateStatus = (GeodatabaseStatusInfo) _pollingHelper
        .poll(1000, statusUrl, oauthCredential,
            GeodatabaseStatusInfo.Status.PENDING,
            new GeodatabaseStatusPollHelper());

    // store the URL for later fetching the result
    generateStatus.setUpdateUrl(statusUrl);

    return generateStatus;
  }

  /**
   * Sets the polling callback and listener for status updates. The polling
   * callback must be set in order to get status updates.
   * 
   * @param statusCallback
   *          the polling callback
   * @param statusListener
   *          the polling listener
   */
  public void setStatusCallback(GeodatabaseStatusCallback statusCallback,
      CallbackListener<GeodatabaseStatusInfo> statusListener) {
    _pollingHelper.setCallbacks(statusCallback, statusListener);
  }

  private PollingHelper _pollingHelper = new PollingHelper();
  private TaskListener _requestAcceptedListener;

  private static final long serialVersionUID = 1L;
}

package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ServerFile;
import com.esri.core.tasks.geodatabase.GeodatabaseStatusInfo.Status;

import java.net.MalformedURLException;

/**
 * Private class for polling an existing server-side job and receiving a geodatabase once done
 */
class PollAndFetchGeodatabaseTask extends ServiceTask
{
  /**
   * The status's update URL becomes the service URL that is polled.
   */
  public PollAndFetchGeodatabaseTask(GeodatabaseStatusInfo geodbStatusInfo,
			UserCredentials credentials) {
		
		super(null, geodbStatusInfo.getUpdateUrl(), credentials);
		this._status = geodbStatusInfo;
	}

  public PollAndFetchGeodatabaseTask(GeodatabaseStatusInfo geodbStatusInfo,
      UserCredentials credentials,
      TaskListener listener) {
    
    super(null, geodbStatusInfo.getUpdateUrl(), credentials, listener);
    this._status = geodbStatusInfo;
  }

  /**
   * Polls only when the stored status is neither COMPLETED nor COMPLETED_WITH_ERRORS, and keeps
   * polling while the status is PENDING. A result file comes back only on COMPLETED.
   * COMPLETED_WITH_ERRORS and every other status return null.
   */
  @Override
  public ServerFile execute() throws MalformedURLException
  {
    UserCredentials creds = getCredentials();
    if(!Status.COMPLETED.equals(_status.getStatus()) &&
        !Status.COMPLETED_WITH_ERRORS.equals(_status.getStatus()))
    {
        _status = (GeodatabaseStatusInfo) _pollingHelper.poll(1000, getServiceURL(), creds, Status.PENDING, new GeodatabaseStatusPollHelper());
    }

    ServerFile file = null;
    if(Status.COMPLETED.equals(_status.getStatus()))
    {
      file = new ServerFile(_status.getResultUrl());
      // The result file carries this task's credentials, so the download uses the same login.
      file.setCredentials(getCredentials());
    }

    return file;
  }

  public GeodatabaseStatusInfo getStatus()
  {
    return _status;
  }

  /**
   * Sets the polling callback and listener for status updates. The polling callback
   * must be set in order to get status updates.
   * 
   * @param statusCallback the polling callback
   * @param statusListener the polling listener
   */
  public void setStatusCallback(GeodatabaseStatusCallback statusCallback, CallbackListener<?> statusListener)
  {
    _pollingHelper.setCallbacks(statusCallback, statusListener);
  }


  private PollingHelper _pollingHelper = new PollingHelper();
  private GeodatabaseStatusInfo _status = null;

  private static final long serialVersionUID = 1L;
}

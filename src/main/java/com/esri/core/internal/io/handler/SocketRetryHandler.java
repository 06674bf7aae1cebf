package com.esri.core.internal.io.handler;

import java.io.IOException;
import java.net.SocketException;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

/**
 * This is a custom Socket Exception Retry Handler implementation
 */
class SocketRetryHandler extends DefaultHttpRequestRetryHandler {

  /**
   * When the default handler declines, a SocketException is still retried while executionCount is
   * at most the retry count. executionCount starts at 1, so with a retry count of 3, failures on
   * attempts 1 to 3 are retried, giving up to four executions.
   */
  @Override
  public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
    boolean retry = super.retryRequest(exception, executionCount, context);
    if (!retry) {
      // for socket exception, the client handler does not retry, make it retry
      retry = (exception instanceof SocketException) && (executionCount < this.getRetryCount() + 1);
    }
    return retry;
  }
}

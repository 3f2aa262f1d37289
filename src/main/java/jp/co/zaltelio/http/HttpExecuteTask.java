/*
 * Body of the worker thread started by HttpRequest.execute: schedules the timeout, builds a client
 * with the request's connect and socket timeouts, runs the request and hands the outcome to
 * handleResponse.
 */
package jp.co.zaltelio.http;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;

/**
 * http execution task.
 */
final class HttpExecuteTask implements Runnable {
  private HttpRequest request;

  /**
   * constructor
   * 
   * @param request request
   */
  HttpExecuteTask(HttpRequest request) {
    this.request = request;
  }

  /** {@inheritDoc} */
  @Override
  public final void run() {
    // start timeout task.
    if (request.timeoutMillis != 0L) {
      // Posted before connecting, so the timeout also covers connection time; a timeoutMillis of 0
      // skips it.
      request.handler.postDelayed(request.timeoutTask, request.timeoutMillis);
    }
    // setup http cilent.
    BasicHttpParams params = new BasicHttpParams();
    params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, request.connectTimeout);
    params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, request.socketTimeout);
    request.client = new DefaultHttpClient(params);
    // execute.
    try {
      // A request aborted by cancel() before this point returns without calling handleResponse, so
      // no listener is notified.
      if (request.request.isAborted()) {
        return;
      }
      request.response = request.client.execute(request.request);
    } catch (IOException e) {
      // After a cancel the abort can surface as an IOException; it is not recorded as an error.
      if (!request.cancelled) {
        request.error = new HttpException("http execute error", e);
      }
    }
    request.handleResponse();
  }
}

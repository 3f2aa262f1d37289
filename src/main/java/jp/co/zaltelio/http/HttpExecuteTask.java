package jp.co.zaltelio.http;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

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
      request.handler.postDelayed(request.timeoutTask, request.timeoutMillis);
    }
    // setup http cilent.
    BasicHttpParams params = new BasicHttpParams();
    params.setIntParameter("http.connection.timeout", request.connectTimeout);
    params.setIntParameter("http.socket.timeout", request.socketTimeout);
    request.client = new DefaultHttpClient(params);
    // execute.
    try {
      // unused log arguments
      Object[] requestLog = { "request ", request.url };
      if (request.request.isAborted()) {
        return;
      }
      request.response = request.client.execute(request.request);
      Object[] responseLog = { "response ", request.url };
    } catch (IOException e) {
      if (!request.cancelled) {
        Object[] errorLog = { "request exception ", e.toString() };
        request.error = new HttpException("http execute error", e);
      }
    }
    request.handleResponse();
  }
}

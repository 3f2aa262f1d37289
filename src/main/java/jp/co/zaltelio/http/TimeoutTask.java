/*
 * Fires on the Handler after timeoutMillis; if the response has not been handled yet, it marks the
 * request timed out, reports a TimeoutException and aborts the request.
 */
package jp.co.zaltelio.http;

/**
 * timeout task.
 */
final class TimeoutTask implements Runnable {
  private HttpRequest request;

  /**
   * constructor
   * 
   * @param request request
   */
  TimeoutTask(HttpRequest request) {
    this.request = request;
  }

  @Override
  public final void run() {
    // handleResponse does the same compareAndSet, so only the first of the timeout and the
    // response path gets to report.
    if (!request.cancelled && request.completed.compareAndSet(false, true)) {
      request.timedOut = true;
      if (request.listener != null) {
        request.listener.onFailure(request, new TimeoutException());
      }
      if (request.request != null) {
        request.request.abort();
      }
    }
  }
}

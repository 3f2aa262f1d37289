/*
 * Runs on the request's Handler to report request.error through onFailure unless the request was
 * cancelled or timed out, then releases the client; the pending timeout is removed first so it
 * cannot fire afterwards.
 */
package jp.co.zaltelio.http;

/**
 * failure notify task.
 */
final class FailureNotifyTask implements Runnable {
  private HttpRequest request;

  /**
   * constructor
   * 
   * @param request request
   */
  FailureNotifyTask(HttpRequest request) {
    this.request = request;
  }

  @Override
  public final void run() {
    request.cancelTimeout();
    if (!request.cancelled && !request.timedOut && request.listener != null) {
      request.listener.onFailure(request, request.error);
    }
    request.release();
  }
}

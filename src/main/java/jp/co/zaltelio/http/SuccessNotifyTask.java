package jp.co.zaltelio.http;

/**
 * success notify task.
 */
final class SuccessNotifyTask implements Runnable {
  private HttpRequest request;
  private int statusCode;
  private Object body;

  /**
   * constructor
   * 
   * @param request request
   * @param statusCode response status code.
   * @param body response body
   */
  SuccessNotifyTask(HttpRequest request, int statusCode, Object body) {
    this.request = request;
    this.statusCode = statusCode;
    this.body = body;
  }

  /** {@inheritDoc} */
  @Override
  public final void run() {
    request.cancelTimeout();
    // timedOut can be set by a TimeoutTask that ran between the post and this run; the listener
    // has then already received onFailure.
    if (!request.cancelled && !request.timedOut) {
      if (request.listener != null) {
        request.listener.onSuccess(request, statusCode, body);
      }
    }
    request.release();
  }
}

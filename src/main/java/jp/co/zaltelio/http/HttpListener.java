package jp.co.zaltelio.http;

/**
 * Both callbacks run on the thread that called execute(), and at most one of them fires per
 * request. If cancel() runs on that thread before delivery, neither fires.
 */
public interface HttpListener {

  /**
   * called on success method.
   * 
   * @param cancellable cancellable instance
   * @param statusCode status code.
   * @param body http response body.
   */
  public void onSuccess(Cancellable cancellable, int statusCode, Object body);

  /**
   * called on failure method.
   * 
   * @param cancellable cancellable instance
   * @param error error.
   */
  public void onFailure(Cancellable cancellable, HttpException error);
}

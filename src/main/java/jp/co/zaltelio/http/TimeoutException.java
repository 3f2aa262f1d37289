package jp.co.zaltelio.http;

/**
 * A timeout exception is reported when an http request does not complete in time.
 */
public final class TimeoutException extends HttpException {
  /**
   * The message is always "timeout". Tell it apart from other failures with instanceof; it is not
   * java.util.concurrent.TimeoutException.
   */
  public TimeoutException() {
    super("timeout");
  }
}

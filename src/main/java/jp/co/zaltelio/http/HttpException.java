package jp.co.zaltelio.http;

/**
 * A http communication exception is thrown by http processing.
 */
public class HttpException extends RuntimeException {

  /**
   * constructor
   * 
   * @param message message.
   */
  public HttpException(String message) {
    // Unchecked. It reaches callers through HttpListener.onFailure rather than as a thrown
    // exception.
    super(message);
  }

  /**
   * constructor
   * 
   * @param message message.
   * @param cause cause.
   */
  public HttpException(String message, Throwable cause) {
    super(message, cause);
  }
}

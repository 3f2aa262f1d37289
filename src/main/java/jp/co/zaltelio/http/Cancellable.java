package jp.co.zaltelio.http;

/**
 * cancellable object.
 */
public interface Cancellable {
}

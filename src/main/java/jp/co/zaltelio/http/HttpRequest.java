package jp.co.zaltelio.http;

import android.os.Handler;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * http request base class.
 */
public abstract class HttpRequest implements Cancellable {
  HttpListener listener;
  HttpRequestBase request;
  String url;
  /**
   * HTTP Client
   */
  DefaultHttpClient client;
  /**
   * HTTP timeout timeoutMillis msec.<br>
   * default is 20sec, if set 0, then nothing happen.
   */
  long timeoutMillis = 20000;
  /** connect timeout msec. */
  int connectTimeout = 0;
  /** socket timeout msec. */
  int socketTimeout = 0;
  /**
   * cancel() has no effect once this is set.
   */
  private boolean started;
  /**
   * Read by the worker and the handler threads. The timeout and both notify tasks skip the
   * listener once it is set.
   */
  boolean cancelled;
  /** handler */
  Handler handler;
  /** exception */
  HttpException error;
  /** http response. */
  HttpResponse response;
  /** http deferred or timeout task completed. */
  AtomicBoolean completed;
  /** set when the request timed out. */
  boolean timedOut;
  /** timeout task. */
  Runnable timeoutTask;

  /**
   * constructor
   * 
   * @param request http request instance
   */
  public HttpRequest(HttpRequestBase request) {
    super();
    this.started = false;
    this.cancelled = false;
    this.handler = null;
    this.error = null;
    this.response = null;
    this.completed = new AtomicBoolean(false);
    this.timedOut = false;
    this.timeoutTask = new TimeoutTask(this);
    this.request = request;
  }

  /**
   * called on the worker thread to convert the response entity.
   * 
   * @param code http status code
   * @param entity http content
   * @return http response body
   * @throws IOException http communication error
   */
  protected abstract Object parseResponse(int code, HttpEntity entity) throws IOException;

  /**
   * @return request.
   */
  public final HttpRequestBase getRequest() {
    return this.request;
  }

  /**
   * http execute
   * 
   * @param url access url
   */
  public final void execute(String url) {
    // new Handler() binds callbacks to the calling thread, so execute() must be called from a
    // thread with a Looper.
    handler = new Handler();
    this.url = url;
    URI uri;
    try {
      uri = new URI(url);
    } catch (URISyntaxException e) {
      // A malformed URL throws here, synchronously, before any thread starts.
      throw new IllegalArgumentException(e);
    }
    this.request.setURI(uri);
    // One new thread per call. Only handler-posted tasks touch the listener.
    new Thread(new HttpExecuteTask(this)).start();
  }

  /**
   * set listener.
   * 
   * @param listener listener
   */
  public final void setListener(HttpListener listener) {
    this.listener = listener;
  }

  /**
   * request cancel.
   */
  public final void cancel() {
    // Aborting also ends a blocking execute on the worker thread, which then reports nothing to
    // the listener.
    if (!started) {
      cancelled = true;
      cancelTimeout();
      if (request != null) {
        request.abort();
      }
    }
  }

  /**
   * handle response
   */
  final void handleResponse() {
    // The worker and TimeoutTask race on this flag and only one of them wins. The loser must still
    // release the client, which is why this branch returns after release().
    if (!completed.compareAndSet(false, true)) {
      release();
      return;
    }
    if (error == null && !cancelled && !timedOut) {
      try {
        int code = response.getStatusLine().getStatusCode();
        // Parsing stays on the worker thread. Only the finished body is posted to the handler
        // thread.
        Object body = parseResponse(code, response.getEntity());
        handler.post(new SuccessNotifyTask(this, code, body));
        return;
      } catch (IllegalStateException e) {
        error = new HttpException("http response stream error", e);
      } catch (IOException e) {
        error = new HttpException("http response stream error", e);
      }
    }
    // This branch also covers cancelled and timed-out requests. FailureNotifyTask then skips the
    // listener but still releases resources.
    handler.post(new FailureNotifyTask(this));
  }

  /**
   * cancel timeout.
   */
  final void cancelTimeout() {
    // After release() the handler is null, so there is no timeout left to remove.
    if (handler != null) {
      handler.removeCallbacks(timeoutTask);
    }
  }

  /**
   * release.
   */
  final void release() {
    handler = null;
    if (client != null) {
      // Shutting down the connection manager closes any pooled connection. Setting request to null
      // afterwards makes later cancel() calls skip abort().
      client.getConnectionManager().shutdown();
    }
    client = null;
    request = null;
  }
}

/*
 * GET request whose parseResponse reads the whole entity into a String with EntityUtils, ignoring
 * the status code, so onSuccess receives the body text.
 */
package jp.co.zaltelio.http;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public final class HttpGetRequest extends HttpRequest {

  public HttpGetRequest() {
    super(new HttpGet());
  }

  @Override
  protected final Object parseResponse(int code, HttpEntity entity) throws IOException {
    return EntityUtils.toString(entity);
  }

}

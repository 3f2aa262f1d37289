package jp.zennolor.gemini.io.api;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import android.net.Uri;
import android.util.Base64;

/**
 * HTTP access of the game server. A request is built with newRequest, given its parameters and
 * run off the calling thread by execute; the listener's hooks are called in the order
 * onSetHttpClient, onSetRequestParams, onRequestPrepare, onRequestComplete.
 * <p>
 * The host of a URL can be pointed elsewhere with the system property "gemini.host.&lt;host&gt;"
 * (host[:port]), so that a build can reach a server other than the one the URL names.
 */
public class HttpRequester {

	public static final int METHOD_GET = 1;
	public static final int METHOD_POST = 2;

	/** Body of a request whose connection failed: not JSON, so the callers report a network error. */
	private static final String NO_RESPONSE = "";

	public static ExecutableRequest newRequest(int method, String url) {
		return new ExecutableRequest(method, url);
	}

	/** Runs a GET on the calling thread. */
	public static HttpResponseHolder requestGET(HttpParamGet param) {
		// No listener is passed, so none of the hooks run for requestGET.
		return param.request.run(null);
	}

	/** Applies the "gemini.host.&lt;host&gt;" setting to a URL. */
	public static String resolve(String url) {
		// A URL with no host, or no property for its host, comes back unchanged.
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		String mapped = host == null ? null : System.getProperty("gemini.host." + host);
		if (mapped == null) {
			return url;
		}
		return uri.buildUpon().encodedAuthority(mapped).build().toString();
	}

	public static class ExecutableRequest {
		private final int method;
		private final String url;
		private final List<NameValuePair> params = new ArrayList<NameValuePair>();
		private String authorization;

		ExecutableRequest(int method, String url) {
			this.method = method;
			this.url = url;
		}

		public void setBasicAuthHeader(String user, String pass) {
			// NO_WRAP keeps the header value on one line. The credentials are turned into bytes
			// with the platform default charset.
			authorization = "Basic " + Base64.encodeToString((user + ":" + pass).getBytes(), Base64.NO_WRAP);
		}

		/** Adds a parameter; a null value is left out. */
		public void addParam(String name, String value) {
			if (value != null) {
				params.add(new BasicNameValuePair(name, value));
			}
		}

		public void addParam(String name, int value) {
			addParam(name, String.valueOf(value));
		}

		/** The URL this request goes to, with the query of a GET. */
		public URI getURI() {
			// The host setting is resolved on each call. A POST's parameters go in the body, not
			// the query.
			String target = resolve(url);
			if (method == METHOD_GET && !params.isEmpty()) {
				target += (target.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8");
			}
			return URI.create(target);
		}

		public void execute(final HttpRequestListener listener) {
			// One new thread per request, so the listener's hooks run on that thread, not on the
			// caller's.
			new Thread(new Runnable() {
				@Override
				public void run() {
					ExecutableRequest.this.run(listener);
				}
			}).start();
		}

		HttpResponseHolder run(HttpRequestListener listener) {
			HttpResponseHolder holder = new HttpResponseHolder();
			// A new client for each request; its connection manager is shut down in finally, so no
			// connection outlives the call.
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				URI uri = getURI();
				HttpRequestBase request;
				// Any method other than METHOD_POST is sent as a GET.
				if (method == METHOD_POST) {
					HttpPost post = new HttpPost(uri);
					post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					request = post;
				} else {
					request = new HttpGet(uri);
				}
				if (authorization != null) {
					request.setHeader("Authorization", authorization);
				}
				// The hooks run after the request is built and before it is sent, so client
				// settings changed in onSetRequestParams apply to this call.
				if (listener != null) {
					listener.onSetHttpClient(client);
					listener.onSetRequestParams(client.getParams());
					listener.onRequestPrepare(this, Uri.parse(uri.toString()));
				}
				HttpResponse response = client.execute(request);
				holder.returnCode = response.getStatusLine().getStatusCode();
				holder.responseBody = response.getEntity() == null ? NO_RESPONSE
						: EntityUtils.toString(response.getEntity(), "UTF-8");
			} catch (Exception e) {
				// This also catches a malformed URL and exceptions thrown by the hooks. The body
				// becomes empty, and returnCode keeps what was set, 0 if nothing was.
				e.printStackTrace();
				holder.responseBody = NO_RESPONSE;
			} finally {
				client.getConnectionManager().shutdown();
			}
			// Called once, after the connection is shut down. It is outside the try, so what it
			// throws reaches the caller.
			if (listener != null) {
				listener.onRequestComplete(holder);
			}
			return holder;
		}
	}

	public static class HttpParamGet {
		final ExecutableRequest request;

		public HttpParamGet(String url) {
			request = new ExecutableRequest(METHOD_GET, url);
		}

		public void setBasicAuthHeader(String user, String pass) {
			request.setBasicAuthHeader(user, pass);
		}
	}

	public static class HttpResponseHolder {
		public int returnCode;
		public String responseBody;
	}

	public abstract static class HttpRequestListener {
		protected void onSetHttpClient(HttpClient httpClient) {
		}

		protected void onSetRequestParams(HttpParams httpParams) {
		}

		protected void onRequestPrepare(ExecutableRequest request, Uri requestUri) {
		}

		protected void onRequestComplete(HttpResponseHolder responseHolder) {
		}
	}
}

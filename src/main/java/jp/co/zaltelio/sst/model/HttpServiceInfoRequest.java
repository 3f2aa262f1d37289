/*
 * Runs one form-encoded HTTP POST that asks for service data changed since a given date. The ids,
 * user id, label and query are packed into a JSON object sent as the json form field. The JSON
 * response is streamed: each item object is written to the RecordStore as it is read, and the
 * top-level date string becomes the result. onSuccess or onFailure then turns the status and that
 * date into a single listener callback. httpTask holds the one in-flight task. Both callbacks
 * check task identity, and cancel detaches the task so it stays silent.
 */
package jp.co.zaltelio.sst.model;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.zaltelio.http.Cancellable;
import jp.co.zaltelio.http.HttpException;
import jp.co.zaltelio.http.HttpListener;
import jp.co.zaltelio.http.HttpRequest;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class HttpServiceInfoRequest implements HttpListener, ServiceInfoRequest {
    /**
     * Package-private so that FailureDispatcher and the inner handler can reach request state
     * directly.
     */
    String serverUrl = null;
    ServiceInfoRequestListener listener;

    /**
     * Inner HTTP task whose parseResponse result, the date string or null, is handed to onSuccess
     * as the response object.
     */
    final class JsonResponseHandler extends HttpRequest
    {
        private HttpServiceInfoRequest owner;

        public JsonResponseHandler() {
            super(new HttpPost());
            owner = HttpServiceInfoRequest.this;
        }

        /**
         * Returns null when the status is not 2xx, the body does not start with an object, or no
         * date field appears. Items are stored while they are parsed, so rows already written stay
         * in the store even if the response ends without a date.
         */
        protected final Object parseResponse(int status,
                HttpEntity entity) throws IOException {
            String date = null;
            if (isSuccessStatus(status))
            {
                InputStream stream = entity.getContent();

                JsonFactory jsonFactory = new JsonFactory();
                JsonParser jp = jsonFactory.createJsonParser(stream);
                if (jp.nextToken() != JsonToken.START_OBJECT) {
                    return null;
                }

                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();
                    jp.nextToken();
                    if ("items".equals(fieldName)) {
                        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                    // The parser sits on the item's START_OBJECT here; readFrom
                                    // consumes the whole object and writes one row.
                                    owner.storage.readFrom(jp);
                                }
                            }
                        }
                    } else if ("date".equals(fieldName)) {
                        date = jp.getText();
                    }
                }
            }
            return date;
        }
    }

    public HttpServiceInfoRequest()
    {
        this.serverUrl    = null;
        this.userId = 0;
    }
    RecordStore storage;
    private JsonResponseHandler httpTask;
    long userId;
    private Handler handler;

    /**
     * For one id pair (3, 7) with a null date and a null query, the object holds serviceList
     * [{"formatId":3,"serviceId":7}], fromDate at the epoch string, sstQuery "" and embedded 0 or
     * 1. The whole object is URL-encoded after "json=".
     */
    private static String buildRequestBody(ArrayList list, long userId, String serverDate, String agent, String sstQuery, boolean embedded)
    {
        int count = list.size();
        JSONObject jsonObject = new JSONObject();
        JSONArray  array      = new JSONArray();
        for ( int i = 0; i < count; ++i)
        {
            FormatServiceId id = (FormatServiceId)list.get(i);
            HashMap map = new HashMap();
            map.put("formatId",  new Integer(id.formatId));
            map.put("serviceId", new Integer(id.serviceId));
            array.put(new JSONObject(map));
        }
        try {
            jsonObject.put("serviceList", array);
            jsonObject.put("sstId", userId);
            jsonObject.put("osVersion", agent);
            if ( serverDate != null)
            {
                jsonObject.put("fromDate",  serverDate);
            }
            else
            {
                // A null serverDate means no earlier sync, so the request asks for everything from
                // the epoch.
                jsonObject.put("fromDate",  "1970-01-01 00:00:00");
            }
            if ( sstQuery == null)
            {
                sstQuery = "";
            }
            jsonObject.put("sstQuery", sstQuery);
            int embeddedInt = 0;
            if ( embedded) embeddedInt = 1;
            jsonObject.put("embedded", embeddedInt);
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so callers see no checked exception from body
            // building.
            throw new IllegalArgumentException("Json exception", e);
        }
        return "json=" + URLEncoder.encode(jsonObject.toString());
    }

    /**
     * Any 2xx counts as success: 200 and 204 pass, 199 and 300 do not.
     */
    static boolean isSuccessStatus(int status) {
        return 200 <= status && status < 300;
    }


    /**
     * The listener is detached along with the cancel, so a task that finishes anyway cannot call
     * onSuccess or onFailure here.
     */
    public final void cancel() {
        this.handler = null;
        if ( httpTask != null)
        {
            httpTask.cancel();
            httpTask.setListener(null);
            httpTask = null;
        }
    }

    /**
     * Single-service form of send: one id pair, embedded false, and no server date, so fromDate
     * falls back to the epoch.
     */
    public final void request(Handler handler, int formatId,
            int serviceId, String sstQuery) {
        ArrayList list = new ArrayList();
        list.add(new FormatServiceId(formatId, serviceId));
        send(handler, list, sstQuery, false, null);
    }


    /**
     * When a task is already pending, only the handler is replaced and no second POST is made.
     * storage must be set first, because it supplies the osVersion label.
     */
    public final void send(Handler handler, ArrayList list, String sstQuery, boolean embedded, String serverDate) {
        this.handler = handler;
        if (httpTask == null) {
            httpTask = new JsonResponseHandler();
            httpTask.setListener(this);
            try
            {
                httpTask.getRequest().setHeader("Content-type", "application/x-www-form-urlencoded");

                final String agent = storage.getLabel();
                final String body = buildRequestBody(list, userId, serverDate, agent, sstQuery, embedded);
                ((HttpPost) httpTask.getRequest()).setEntity(new StringEntity(body));
                httpTask.execute(serverUrl);
            } catch ( UnsupportedEncodingException e) {
                final ServiceInfoRequest.EncodeFailure error = new ServiceInfoRequest.EncodeFailure("encode error", e);
                // The encoding failure is posted rather than reported at once, so the listener
                // hears of it after send returns, on the calling thread's Looper.
                new Handler().post(new FailureDispatcher(this, error));
            }
        }
    }

    public void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * The response is the date string from parseResponse. A non-2xx status becomes a
     * ServerFailure, and a 2xx status with no date becomes a ParseFailure. Only a 2xx status with
     * a date reaches onSuccess.
     */
    public final void onSuccess(Cancellable task, int status, Object response) {
        String date = (String)response;

        if (httpTask == task) {
            httpTask.setListener(null);
            httpTask = null;
            if (isSuccessStatus(status) == false) {
                if (listener != null) {
                    listener.onFailure(this, new ServerFailure("return code is " + status));
                }
            }
            else
            {
                if (listener != null) {
                    if ( date != null) {
                        listener.onSuccess(this, date);
                    } else {
                        listener.onFailure(this, new ParseFailure("fail to parse"));
                    }
                }
            }
        }
    }

    /**
     * Wraps the transport error in a ServerFailure for the listener, then drops the task if it is
     * the current one.
     */
    public final void onFailure(Cancellable task, HttpException exception) {
        if (listener != null)
        {
            listener.onFailure(this, new ServerFailure("fail to service info request", exception));
        }
        if ( httpTask == task) {
            httpTask.setListener(null);
            httpTask = null;
        }
    }

    public final void setListener(ServiceInfoRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void setStorage(RecordStore store) {
        this.storage = store;
    }

    @Override
    public void setUserId(long userId) {
        this.userId = userId;
    }
}

/*
 * Keeps the local service table fresh by running at most one service-info request at a time and
 * recording when it last succeeded. startIfNeeded compares the stored local update time with the
 * current day in a fixed GMT+9:00 zone and calls sendRequest only when a new day has begun. That
 * request sends the cached ids and the last server date. On success the new local time and server
 * date are saved through the RecordStore, and then the InfoLoaderListener is told. setStorage must
 * be called before start or startIfNeeded, because both read storage.
 */
package jp.co.zaltelio.sst.model;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import jp.co.zaltelio.clock.Clock;

public final class CachedInfoLoader implements InfoLoader, ServiceInfoRequest.ServiceInfoRequestListener {
    private Handler handler;
    /**
     * The request in flight; non-null means one is pending, so sendRequest does nothing until
     * onSuccess, onFailure or stop clears it.
     */
    private HttpServiceInfoRequest request;
    private InfoLoaderListener listener;
    private long userId;
    private String serverUrl;
    private long updateIntervalMillis;
    private RecordStore storage;

    public CachedInfoLoader()
    {
        this.serverUrl    = null;
        this.userId = 0;
        this.updateIntervalMillis = 60 * 1000 * 60;
    }

    /**
     * Setup order matters: storage and userId must be on the request before send, because send
     * reads the label and user id at once. The request carries the stored ids, no query, embedded
     * set, and the saved server date as the starting point.
     */
    private void sendRequest()
    {
        if (request == null) {
            ArrayList list = storage.getItems();
            request = new HttpServiceInfoRequest();

            request.setListener(this);
            if ( serverUrl != null)
            {
                request.setServerUrl(serverUrl);
            }

            request.setStorage(storage);
            request.setUserId(userId);
            request.send(handler,
                         list,
                         null,
                         true,
                         storage.getServerDate());
        }
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void start(Handler handler) {
        this.handler = handler;
        sendRequest();
    }

    public void setServerUrl(String url) {
        this.serverUrl = url;
    }

    public void setListener(InfoLoaderListener listener) {
        this.listener = listener;
    }

    /**
     * The identity check drops callbacks from a request that stop has already replaced or
     * discarded. The listener is detached before the reference is cleared, so the finished request
     * cannot call back again.
     */
    public void onSuccess(ServiceInfoRequest req, String date) {
        if ( request == req)
        {
            request.setListener(null);
            request = null;
            Date now = Clock.now();
            // Local time and server date are saved only after a complete success; getDate and
            // getServerDate read them on the next run.
            storage.save(now, date);
            if (listener != null)
            {
                listener.onSuccess(this);
            }
        }
    }

    /**
     * Nothing is saved on failure, so the stored date stays old and the next startIfNeeded call
     * tries again.
     */
    public void onFailure(ServiceInfoRequest req, ServiceInfoRequest.ServiceInfoException error) {
        if ( request == req)
        {
            request.setListener(null);
            request = null;
            if (listener != null)
            {
                listener.onFailure(this, error);
            }
        }
    }

    public void setStorage(RecordStore store)
    {
        this.storage = store;
    }

    /**
     * Day boundaries for the reload check are taken in this fixed zone, not in the device's own
     * zone.
     */
    private final static String TIME_ZONE_ID = "GMT+9:00";

    /**
     * Returns true when a request was started or was already pending. A last update at 08:00 with
     * the time now 20:00 on the same day returns false. A last update at 23:50 with the time now
     * 00:10 the next day reloads, and so does a stored time later than now.
     */
    public boolean startIfNeeded() {
        // Handler() binds to the calling thread's Looper, so this must be called on a thread that
        // has one.
        handler = new Handler();

        Calendar now      = GregorianCalendar.getInstance(TimeZone.getTimeZone(TIME_ZONE_ID));
        Calendar lastTime = GregorianCalendar.getInstance(TimeZone.getTimeZone(TIME_ZONE_ID));
        boolean reload = true;
        if ( storage.getDate() == null)
        {
            reload = true;
        }
        else
        {
            now.setTime(Clock.now());
            lastTime.setTime(storage.getDate());
            // reload unless the last update was earlier on the same day
            reload = now.get(Calendar.YEAR) != lastTime.get(Calendar.YEAR) ||
                     now.get(Calendar.MONTH) != lastTime.get(Calendar.MONTH) ||
                     now.get(Calendar.DAY_OF_MONTH) != lastTime.get(Calendar.DAY_OF_MONTH) ||
                     now.getTimeInMillis() < lastTime.getTimeInMillis();
                     
        }
        if (reload) {
            sendRequest();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the handler and cancels any pending request, detaching it so that no result reaches
     * the listener.
     */
    public void stop() {
        this.handler = null;
        if ( request != null) {
            request.cancel();
            request.setListener(null);
            request = null;
        }
    }
}

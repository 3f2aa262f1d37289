/*
 * Stand-in for the FeliCa device library's service (com.felicanetworks.mfc, not served).
 * Skeleton: filled in by the NFC work.
 */
package com.felicanetworks.mfc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class Felica extends Service {

    public class LocalBinder extends Binder {
        public Felica getInstance() {
            return Felica.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

/*
 * NfcAdapter-shaped class: getDefaultAdapter builds a fresh instance on each call and stores it
 * statically. enableForegroundDispatch and disableForegroundDispatch take no action, and
 * ACTION_TECH_DISCOVERED is an app-specific action string.
 */
package com.zennolor.smart.gemini;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentFilter;

public class NfcAdapter {

    public static final String ACTION_TECH_DISCOVERED = "com.zennolor.smart.gemini.nfc.action.TECH_DISCOVERED";

    private static NfcAdapter instance = null;
    
    public static NfcAdapter getDefaultAdapter(Context context) {
        instance = new NfcAdapter();
        return instance;
    }
    
    public void enableForegroundDispatch(Activity activity, PendingIntent intent, IntentFilter[] filters, String[][] techLists) {
    }


    public void disableForegroundDispatch(Activity activity) {
    }

}

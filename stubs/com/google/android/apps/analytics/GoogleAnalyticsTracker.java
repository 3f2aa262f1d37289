/*
 * Stand-in for the old Google Analytics tracker (an outside analytics service, not served by any
 * registry). It sends nothing: it only keeps the session state the app sets.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
    private boolean started;

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        started = true;
    }

    public void trackPageView(String page) {
    }

    public void trackEvent(String category, String action, String label, int value) {
    }

    public boolean dispatch() {
        return started;
    }

    public void stopSession() {
        started = false;
    }
}

/*
 * WebView subclass that logs each touch and key event it receives to Logcat under tag PAD, then
 * passes the event on unchanged. The constructor reads the display's scaledDensity once, and
 * onTouchEvent multiplies raw coordinates by it. The context must be an Activity, or the
 * constructor's cast fails.
 */
package com.zennolor.smart.gemini;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

public class LogWebView extends WebView {
    private float scaledDencity = 0.0f;
    
    public LogWebView(Context context) {
        super(context);
        // タッチ座標ログ用に画面のscaledDensityを取得する.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        android.util.Log.d("PAD", "scaledDensity=" + dm.scaledDensity);
        setScaledDencity(dm.scaledDensity);
    }

    private float getScaledDencity() {
        return this.scaledDencity;
    }

    public void setScaledDencity(float scaledDencity) {
        this.scaledDencity = scaledDencity;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        long tm = System.currentTimeMillis();
        // Fields are written as name@value pairs; with scaledDensity 2.0, a raw x of 100 logs as
        // 200.0. This logging does not go through the app's Log wrapper, so its debug flag does
        // not turn it off.
        android.util.Log.d("PAD", "TOUCHLOG@action@" + event.getAction() + "@x@" + event.getRawX() * getScaledDencity() + "@y@" + event.getRawY() * getScaledDencity() + "@time@" + tm);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        long tm = System.currentTimeMillis();
        android.util.Log.d("PAD", "KEYLOG@code@" + event.getKeyCode() + "@action@" + event.getAction() + "@time@" + tm );
        return super.dispatchKeyEvent(event);
    }
}

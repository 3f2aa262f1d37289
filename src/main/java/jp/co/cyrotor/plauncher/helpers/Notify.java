/*
 * Shows a one-button alert dialog from any thread by posting its creation to the main looper.
 */
package jp.co.cyrotor.plauncher.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import jp.co.cyrotor.plauncher.Constants;

/**
 * アラート ヘルパー (どのスレッドから呼んでもメインスレッドで表示する)
 */
public final class Notify {
    public static void alert(final Context context, final String message) {
        // The post happens even when the caller is already on the main thread, so the dialog
        // appears only after the current message finishes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // The OK button has no listener, so clicking it only dismisses the dialog.
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(Constants.kLabelOk, null)
                        .show();
            }
        });
    }
    public static void alertError(Context context) {
        alert(context, Constants.kLabelError);
    }
}
